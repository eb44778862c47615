/*
 * Checks WebSocketManager directly against the stub server, outside any activity. The first test
 * pushes every listener callback into a blocking queue and asserts the replies in order: the open
 * orders list, the pending response status, and an error for an unknown message type. The second
 * test checks that a failed connect followed by disconnect leaves no socket opened later.
 */
package com.example.sovamyappdriver

import android.os.Looper
import com.example.sovamyappdriver.stubs.DriverServer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebSocketManagerTest {
    @Test
    fun serverMessagesReachListener() {
        val server = DriverServer().start()
        System.setProperty("sova.server", server.address)
        val id = server.createOrder("ул. Ленина, 1")
        // The queue lets the test thread wait for callbacks wherever they run. next returns null
        // after 10 seconds, which then fails the assertEquals.
        val events = LinkedBlockingQueue<Any>()
        val manager = WebSocketManager("79990001122")
        manager.setListener(object : WebSocketListener {
            override fun onOrdersList(orders: List<Order>) = events.put(orders)
            override fun onActiveOrdersList(orders: List<Order>) = events.put(orders)
            override fun onNewOrder(order: Order) = events.put(order)
            override fun onResponseStatusUpdate(orderId: String, status: String) = events.put("response $orderId $status")
            override fun onOrderStatusUpdate(orderId: String, status: String) = events.put("status $orderId $status")
            override fun onOtherMessage(message: JSONObject) = events.put(message.getString("type"))
        })
        manager.connect()
        fun next() = events.poll(10, TimeUnit.SECONDS)

        manager.requestOrdersList()
        // The expected order has the fields createOrder sends and the status searching that the
        // stub gives a new order.
        val order = Order(id, "79001112233", "ул. Ленина, 1", "М300", 8, "2026-12-20 09:00", "searching")
        assertEquals(listOf(order), next())
        assertEquals(setOf("79990001122"), server.sockets.keys)
        manager.sendOrderResponse(id, "10:00", "5000", "Склад")
        assertEquals("response $id pending", next())
        assertEquals("5000", server.responses[id to "79990001122"]!!.getString("price"))
        manager.sendMessage("""{"type":"ping"}""")
        // The stub answers the unhandled type ping with a message of type error, and only
        // onOtherMessage puts a bare type string into the queue.
        assertEquals("error", next())
        manager.disconnect()
        server.shutdown()
    }

    // Соединение не удалось, затем disconnect: отложенное переподключение не открывает сокет
    @Test
    fun noReconnectAfterDisconnect() {
        val server = DriverServer().start()
        System.setProperty("sova.server", server.address + "/down")
        val manager = WebSocketManager("79990001122")
        manager.connect()
        val looper = shadowOf(Looper.getMainLooper())
        var tries = 1000
        // Waits up to about 10 seconds for a delayed task to appear on the main looper, which is
        // the retry queued after the failed connection.
        while (looper.nextScheduledTaskTime == Duration.ZERO && tries-- > 0) Thread.sleep(10)
        // The working address is restored before disconnect, so any retry that still ran would
        // succeed and appear in sockets.
        System.setProperty("sova.server", server.address)
        manager.disconnect()
        // Advancing the looper 5 seconds fires any pending retry, and the extra second gives such
        // a socket time to reach the stub.
        looper.idleFor(Duration.ofSeconds(5))
        Thread.sleep(1000)
        assertEquals(emptySet<String>(), server.sockets.keys)
        server.shutdown()
    }
}
