package com.example.sovamyappdriver

import org.json.JSONObject

// Интерфейс для обработки событий WebSocket
interface WebSocketListener {
    fun onOrdersList(orders: List<Order>)
    fun onActiveOrdersList(orders: List<Order>)
    fun onNewOrder(order: Order)
    fun onResponseStatusUpdate(orderId: String, status: String)
    fun onOrderStatusUpdate(orderId: String, status: String)
    /**
     * The empty default body lets implementers skip unrecognised messages; every other callback
     * must be overridden.
     */
    fun onOtherMessage(message: JSONObject) {} // Optional method for other messages
}
