/*
 * Holds three read-only strings: delivery time, price and start address.
 */
package com.example.sovamyappdriver

data class OrderDetails(
    val deliveryTime: String,
    val price: String,
    val startAddress: String
)
