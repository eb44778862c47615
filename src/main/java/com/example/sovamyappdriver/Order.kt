/*
 * Holds one order; all fields are read-only except hasResponded, which starts false.
 */
package com.example.sovamyappdriver

data class Order(
    val id: String,
    val phone: String = "",
    val address: String,
    val mixType: String,
    val volume: Int,
    val datetime: String,
    val status: String,
    var hasResponded: Boolean = false // Флаг ответа
)
