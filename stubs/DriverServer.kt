// Заглушка (stand-in) сервера водителей: настоящий сервер здесь недоступен.
// Транспорт HTTP и WebSocket даёт mockwebserver, правила протокола (водители, заказы, отклики
// в памяти) — этот код. Сервер играет и сторону заказчика: создаёт заказы и принимает отклики.
package com.example.sovamyappdriver.stubs

import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class DriverServer {
    private val server = MockWebServer()
    private var nextId = 1
    private val created = mutableMapOf<String, Long>()
    private val driverOf = mutableMapOf<String, String>()
    val drivers = mutableMapOf<String, JSONObject>()
    val orders = linkedMapOf<String, JSONObject>()
    val responses = mutableMapOf<Pair<String, String>, JSONObject>() // (заказ, телефон водителя) → отклик
    val sockets = mutableMapOf<String, WebSocket>()

    // Адрес для настройки sova.server
    val address get() = "ws://127.0.0.1:${server.port}"

    fun start() = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@DriverServer) { route(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() = server.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.path!!.substringBefore('?')
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val route = "${request.method} $path"
        val id = path.split('/').getOrElse(3) { "" } // телефон в /api/drivers/<phone>/orders, заказ в /api/orders/<id>/accept
        return when {
            path.startsWith("/ws/driver/") ->
                MockResponse().withWebSocketUpgrade(DriverSocket(path.removePrefix("/ws/driver/")))
            route == "POST /api/drivers/register" -> register(body)
            route == "GET /api/orders" -> answer(200, list(openOrders()))
            route == "GET /api/drivers/$id/orders" -> answer(200, list(orders.values.filter { driverOf[it.getString("id")] == id }))
            route == "POST /api/orders" -> answer(200, createOrder(body))
            route == "POST /api/orders/$id/accept" -> accept(id, body.optString("driver_phone"))
            else -> answer(404, refusal("не найдено: $route"))
        }
    }

    private fun answer(code: Int, json: JSONObject) = MockResponse().setResponseCode(code).setBody(json.toString())

    private fun refusal(error: String) = JSONObject().put("success", false).put("error", error)

    private fun register(body: JSONObject): MockResponse {
        val blank = listOf("phone", "name", "car_number", "car_model").firstOrNull { body.optString(it).isBlank() }
        if (blank != null) return answer(400, refusal("не заполнено поле $blank"))
        drivers[body.getString("phone")] = body
        return answer(200, JSONObject().put("success", true))
    }

    private fun openOrders() = orders.values.filter { it.getString("status") == "searching" }

    // Заказчик создаёт заказ: он рассылается всем подключённым водителям
    private fun createOrder(body: JSONObject): JSONObject {
        val id = (nextId++).toString()
        val order = JSONObject().put("id", id).put("status", "searching")
        for (key in listOf("phone", "address", "mix_type", "datetime")) order.put(key, body.getString(key))
        order.put("volume", body.getInt("volume"))
        orders[id] = order
        created[id] = System.currentTimeMillis()
        val message = JSONObject().put("type", "new_order").put("data", order).toString()
        sockets.values.forEach { it.send(message) }
        return order
    }

    // Заказчик принимает отклик водителя: заказ становится заказом этого водителя
    private fun accept(orderId: String, phone: String): MockResponse {
        val response = responses[orderId to phone] ?: return answer(404, refusal("отклик не найден"))
        response.put("status", "accepted")
        orders.getValue(orderId).put("status", "accepted")
        driverOf[orderId] = phone
        sockets[phone]?.send(update("response_status_update", orderId, "accepted").toString())
        return answer(200, JSONObject().put("success", true))
    }

    private fun update(type: String, orderId: String, status: String) =
        JSONObject().put("type", type).put("order_id", orderId).put("status", status)

    private fun list(orders: List<JSONObject>, type: String? = null) = JSONObject().put("type", type).put("orders", JSONArray(orders))

    private fun error(message: String) = JSONObject().put("type", "error").put("message", message)

    private fun reply(phone: String, message: JSONObject): JSONObject {
        val orderId = message.optString("order_id")
        val order = orders[orderId]
        val type = message.optString("type")
        return when {
            type == "get_orders" -> list(openOrders(), "orders_list")
            type == "get_fresh_orders" -> {
                val since = System.currentTimeMillis() - message.getInt("max_age_minutes") * 60_000L
                list(orders.values.filter {
                    it.getString("status") == message.getString("status") && created.getValue(it.getString("id")) >= since
                }, "orders_list")
            }
            type == "get_active_orders" ->
                list(orders.values.filter {
                    driverOf[it.getString("id")] == phone && it.getString("status") != "completed"
                }, "active_orders_list")
            type !in listOf("order_response", "driver_location_status", "complete_order") ->
                error("неизвестный тип сообщения: $type")
            order == null -> error("заказ не найден: $orderId")
            type == "order_response" -> {
                responses[orderId to phone] = message.put("status", "pending")
                update("response_status_update", orderId, "pending")
            }
            else -> {
                val status = if (type == "complete_order") "completed" else message.getString("status")
                order.put("status", status)
                update("order_status_update", orderId, status)
            }
        }
    }

    private inner class DriverSocket(private val phone: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@DriverServer) { sockets[phone] = webSocket }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@DriverServer) { webSocket.send(reply(phone, JSONObject(text)).toString()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            closed(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)

        private fun closed(webSocket: WebSocket) {
            synchronized(this@DriverServer) { sockets.remove(phone, webSocket) }
        }
    }
}
