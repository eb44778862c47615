package com.example.sovamyappdriver

import kotlinx.coroutines.CoroutineScope

// Coroutine block that hands an empty driver order list to the callback.
internal class DriverOrdersEmptyResult(
    private val onResult: (List<Order>) -> Unit
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused, so onResult runs in the context of whichever coroutine invokes this
     * block.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(emptyList())
    }
}
