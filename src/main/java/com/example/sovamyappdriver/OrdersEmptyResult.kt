package com.example.sovamyappdriver

import kotlinx.coroutines.CoroutineScope

// Coroutine block that hands an empty order list to the callback.
internal class OrdersEmptyResult(
    private val onResult: (List<Order>) -> Unit
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused, and the callback always receives an empty list, never null.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(emptyList())
    }
}
