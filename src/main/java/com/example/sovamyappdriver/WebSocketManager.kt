/*
 * Keeps one OkHttp WebSocket per driver phone number. connect opens it on a server path built from
 * that phone. The send helpers build small JSON objects tagged with a type field and pass their
 * text to sendMessage. The inner listener parses incoming text by its type field and forwards the
 * result to whatever listener was set. Sending only logs an error while no socket exists, so
 * connect must come first. After a transport failure a new connect is scheduled on the main thread
 * five seconds later unless disconnect has set the flag.
 */
package com.example.sovamyappdriver

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject

class WebSocketManager(private val phone: String) {
    /**
     * Null before the first connect and after disconnect; replaced on every connect, including the
     * reconnects scheduled from onFailure.
     */
    private var webSocket: WebSocket? = null
    /**
     * Shared by every connect call, so reconnects reuse the same client; read and connect timeouts
     * are both 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Receives parsed server messages; when null, incoming messages are still parsed and logged
     * but go nowhere.
     */
    private var listener: WebSocketListener? = null
    /**
     * Volatile because the delayed reconnect task reads it on the main thread while disconnect may
     * run on another; nothing in this class sets it back to false, so this instance stops
     * reconnecting for good once disconnect runs.
     */
    @Volatile private var disconnected = false

    fun setListener(listener: WebSocketListener?) {
        this.listener = listener
    }

    fun connect() {
        // For example, phone 123 gives the path /ws/driver/123 after the server address.
        val url = "${serverAddress()}/ws/driver/$phone"
        val request = Request.Builder()
            .url(url)
            .build()

        // newWebSocket returns at once and connects in the background, so the socket may not be
        // open yet when this method returns.
        webSocket = client.newWebSocket(request, webSocketListener)
        Log.d("WebSocket", "Connecting to $url")
    }

    fun disconnect() {
        disconnected = true
        // Code 1000 is a normal closure; clearing the reference makes later sendMessage calls log
        // an error instead of using the closing socket.
        webSocket?.close(1000, "Driver disconnected")
        webSocket = null
        Log.d("WebSocket", "Disconnected")
    }

    fun sendMessage(message: String) {
        webSocket?.let { ws ->
            val sent = ws.send(message)
            // True only means OkHttp queued the message, not that the server got it; false means
            // it was refused, for example because the socket is closing or failed.
            if (sent) {
                Log.d("WebSocket", "Message sent successfully: $message")
            } else {
                Log.e("WebSocket", "Failed to send message: $message")
            }
        } ?: run {
            Log.e("WebSocket", "Cannot send message: WebSocket is null")
        }
    }

    // Метод для отправки ответа на заказ
    @Throws(JSONException::class)
    fun sendOrderResponse(
        orderId: String,
        deliveryTime: String,
        price: String,
        startAddress: String
    ) {
        // All values go out as JSON strings, e.g. {"type":"order_response","order_id":"42",...}.
        val message = JSONObject().apply {
            put("type", "order_response")
            put("order_id", orderId)
            put("delivery_time", deliveryTime)
            put("price", price)
            put("start_address", startAddress)
        }
        val messageString = message.toString()
        Log.d("WebSocket", "Sending order response: $messageString")
        sendMessage(messageString)
    }

    // Метод для отправки статуса местоположения
    @Throws(JSONException::class)
    fun sendLocationStatus(orderId: String, status: String) {
        val message = JSONObject().apply {
            put("type", "driver_location_status")
            put("order_id", orderId)
            put("status", status)
        }
        val messageString = message.toString()
        Log.d("WebSocket", "Sending location status: $messageString")
        sendMessage(messageString)
    }

    @Throws(JSONException::class)
    fun sendOrderCompletion(orderId: String) {
        val message = JSONObject()
        message.put("type", "complete_order")
        message.put("order_id", orderId)

        val messageString = message.toString()
        Log.d("WebSocket", "Sending order completion: $messageString")
        sendMessage(messageString)
    }

    // Метод для запроса списка заказов
    @Throws(JSONException::class)
    fun requestOrdersList() {
        val message = JSONObject().apply {
            put("type", "get_orders")
        }
        val messageString = message.toString()
        Log.d("WebSocket", "Requesting orders list: $messageString")
        sendMessage(messageString)
    }

    fun requestFreshOrders() {
        val message = JSONObject()
        message.put("type", "get_fresh_orders")
        // Asks the server only for orders at most 5 minutes old that are still in the searching
        // status; both limits are fixed here.
        message.put("max_age_minutes", 5)
        message.put("status", "searching")

        val messageString = message.toString()
        Log.d("WebSocket", "Requesting fresh orders: $messageString")
        sendMessage(messageString)
    }

    // Метод для запроса активных заказов
    fun requestActiveOrders() {
        val message = JSONObject()
        message.put("type", "get_active_orders")
        // Unlike the other senders this one does not log its payload first, though sendMessage
        // still logs the outcome.
        sendMessage(message.toString())
    }

    /**
     * Created once per manager, so every socket opened by connect, reconnects included, reports to
     * this same object.
     */
    private val webSocketListener = object : okhttp3.WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d("WebSocket", "Connection opened")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d("WebSocket", "Received message: $text")

            try {
                val jsonObject = JSONObject(text)
                // A missing type matches none of the named cases and goes to the else branch.
                val type = jsonObject.optString("type")

                when (type) {
                    "orders_list" -> {
                        // getJSONArray throws if orders is missing; the catch below then only
                        // logs, and the listener gets nothing, not even an empty list.
                        val ordersArray = jsonObject.getJSONArray("orders")
                        val orders = mutableListOf<Order>()

                        for (i in 0 until ordersArray.length()) {
                            val orderObj = ordersArray.getJSONObject(i)
                            val order = orderFromJson(orderObj)
                            orders.add(order)
                        }

                        listener?.onOrdersList(orders)
                    }
                    "new_order" -> {
                        // Accepts the order either nested under data or as the top-level object
                        // itself, so both message shapes reach orderFromJson.
                        val orderObj = jsonObject.optJSONObject("data") ?: jsonObject
                        val order = orderFromJson(orderObj)
                        listener?.onNewOrder(order)
                    }
                    "active_orders_list" -> {
                        Log.d("WebSocket", "Processing active_orders_list message")
                        val ordersArray = jsonObject.getJSONArray("orders")
                        val activeOrders = mutableListOf<Order>()

                        for (i in 0 until ordersArray.length()) {
                            val orderObj = ordersArray.getJSONObject(i)
                            val order = orderFromJson(orderObj)
                            activeOrders.add(order)
                            Log.d("WebSocket", "Added active order: $order")
                        }

                        Log.d("WebSocket", "Calling listener with ${activeOrders.size} active orders")
                        listener?.onActiveOrdersList(activeOrders)
                    }
                    "order_status_update" -> {
                        // getString throws if either field is absent, so a partial update is
                        // logged and dropped rather than forwarded.
                        val orderId = jsonObject.getString("order_id")
                        val status = jsonObject.getString("status")
                        listener?.onOrderStatusUpdate(orderId, status)
                    }
                    "response_status_update" -> {
                        val orderId = jsonObject.getString("order_id")
                        val status = jsonObject.getString("status")
                        listener?.onResponseStatusUpdate(orderId, status)
                    }
                    else -> {
                        // Unknown types reach the listener as the whole parsed object.
                        listener?.onOtherMessage(jsonObject)
                    }
                }
            } catch (e: Exception) {
                // Any exception, including one thrown inside a listener callback, is only logged
                // here, so one bad message does not affect later ones.
                Log.e("WebSocket", "Error parsing message: $text", e)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.d("WebSocket", "Connection closing: $code / $reason")
            // Answers the server's close with a normal closure; reconnects are scheduled only from
            // onFailure, never from this path.
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // This callback runs on an OkHttp thread, so the reconnect is posted to the main
            // looper.
            Log.e("WebSocket", "Connection failed", t)
            // Переподключение через 5 секунд, если менеджер не отключён
            Handler(Looper.getMainLooper()).postDelayed({
                // The flag is checked when the task runs, not when it is posted, so a disconnect
                // within the 5 seconds cancels the reconnect; if the new connection fails too,
                // another attempt follows after another 5 seconds.
                if (!disconnected) connect()
            }, 5000)
        }
    }
}
