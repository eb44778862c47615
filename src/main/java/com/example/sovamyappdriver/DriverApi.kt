/*
 * Talks to the driver server's HTTP API through one shared OkHttp client, for driver registration
 * and for loading open or driver-owned order lists. Calls run on the IO dispatcher. The base URL
 * is read from serverAddress on every call, so a changed sova.server property applies to the next
 * request. Order lists are parsed from the JSON field orders through orderFromJson, and the chosen
 * callback is then run on the Main dispatcher.
 */
package com.example.sovamyappdriver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// HTTP API сервера водителей
private val httpClient = OkHttpClient()

/**
 * Every field except phone is required. A missing id, address, mix_type, volume, datetime or
 * status makes getString or getInt throw JSONException, while a missing phone becomes an empty
 * string.
 */
fun orderFromJson(obj: JSONObject) = Order(
    id = obj.getString("id"),
    phone = obj.optString("phone", ""),
    address = obj.getString("address"),
    mixType = obj.getString("mix_type"),
    volume = obj.getInt("volume"),
    datetime = obj.getString("datetime"),
    status = obj.getString("status")
)

// Регистрация водителя: ответ сервера {success, error}
suspend fun registerDriver(
    driverPhone: String,
    driverName: String,
    carNumber: String,
    carModel: String
): RegistrationResult = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("phone", driverPhone)
        .put("name", driverName)
        .put("car_number", carNumber)
        .put("car_model", carModel)
    // serverAddress gives a ws or wss URL. OkHttp's Request.Builder rewrites those schemes to http
    // and https, so the same base serves plain HTTP calls.
    val request = Request.Builder()
        .url("${serverAddress()}/api/drivers/register")
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
    // The body is parsed whatever the HTTP status, so a 400 reply carrying success and error still
    // yields a result. An empty error string becomes null. Network errors are not caught here and
    // reach the caller.
    httpClient.newCall(request).execute().use { response ->
        val answer = JSONObject(response.body!!.string())
        if (answer.optBoolean("success")) RegistrationResult(true)
        else RegistrationResult(false, answer.optString("error").ifEmpty { null })
    }
}

// Открытые заказы
suspend fun loadOrders(onResult: (List<Order>) -> Unit) =
    loadOrders("/api/orders", onResult, OrdersEmptyResult(onResult), OrdersEmptyResultFallback(onResult))

// Заказы водителя
suspend fun loadDriverOrders(phone: String, onResult: (List<Order>) -> Unit) =
    loadOrders("/api/drivers/$phone/orders", onResult, DriverOrdersEmptyResult(onResult), DriverOrdersEmptyResult(onResult))

// Загружает список {orders: [...]} и отдаёт его в главном потоке
private suspend fun loadOrders(
    path: String,
    onResult: (List<Order>) -> Unit,
    onError: suspend CoroutineScope.() -> Unit,
    onFailure: suspend CoroutineScope.() -> Unit
) = withContext(Dispatchers.IO) {
    // The try only chooses which block to run, and the block runs later on Main after the response
    // is closed. A non-2xx status picks onError. Any exception during the request or parsing,
    // including one bad order in the array, picks onFailure, so no partial list is delivered.
    val block: suspend CoroutineScope.() -> Unit = try {
        httpClient.newCall(Request.Builder().url(serverAddress() + path).build()).execute().use { response ->
            if (response.isSuccessful) {
                val array = JSONObject(response.body!!.string()).getJSONArray("orders")
                OrdersResult(onResult, List(array.length()) { orderFromJson(array.getJSONObject(it)) })
            } else onError
        }
    } catch (e: Exception) {
        onFailure
    }
    // Because withContext is used, loadOrders returns only after the chosen callback has finished
    // on Main.
    withContext(Dispatchers.Main, block)
}
