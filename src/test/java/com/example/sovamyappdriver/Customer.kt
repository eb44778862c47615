/*
 * Test helpers that play the customer against the stub driver server. post sends a JSON body and
 * parses the reply whatever its status. createOrder posts a fixed order for the given address and
 * returns the id the server assigned to it.
 */
package com.example.sovamyappdriver

import com.example.sovamyappdriver.stubs.DriverServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Сторона заказчика: запросы к заглушке сервера
fun DriverServer.post(path: String, body: JSONObject): JSONObject {
    val request = Request.Builder().url(address + path).post(body.toString().toRequestBody("application/json".toMediaType()))
    return OkHttpClient().newCall(request.build()).execute().use { JSONObject(it.body!!.string()) }
}

fun DriverServer.createOrder(address: String) = post(
    "/api/orders",
    JSONObject().put("phone", "79001112233").put("address", address).put("mix_type", "М300")
        .put("volume", 8).put("datetime", "2026-12-20 09:00")
).getString("id")
