package com.example.sovamyappdriver

import kotlinx.coroutines.CoroutineScope

// Coroutine block that hands the loaded orders to the callback.
internal class OrdersResult(
    private val onResult: (List<Order>) -> Unit,
    private val orders: List<Order>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored, and the callback receives the same list instance given at
     * construction.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onResult(orders)
    }
}
