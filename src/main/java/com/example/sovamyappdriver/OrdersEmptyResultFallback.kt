package com.example.sovamyappdriver

import kotlinx.coroutines.CoroutineScope

// Coroutine block that hands an empty order list to the callback.
internal class OrdersEmptyResultFallback(
    private val onResult: (List<Order>) -> Unit
) : suspend (CoroutineScope) -> Unit {
    /**
     * Behaves like OrdersEmptyResult: the scope is ignored and onResult always gets an empty list.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(emptyList())
    }
}
