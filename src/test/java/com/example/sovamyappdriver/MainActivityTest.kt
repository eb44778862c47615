/*
 * Drives MainActivity under Robolectric against a stub driver server running in the same process.
 * It checks sign-up, start with a saved phone, order loading and live updates, responding to an
 * order, following an accepted order to completion, failed loads and socket reconnection. Each
 * test points sova.server at the stub and seeds the saved phone before launching. It then finds
 * controls by their visible text, reads toasts through ShadowToast and inspects the stub's public
 * maps directly.
 */
package com.example.sovamyappdriver

import android.content.Context
import android.os.Looper.getMainLooper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.sovamyappdriver.stubs.DriverServer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private const val PHONE = "79990001122"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Корутины экрана возобновляются в потоке теста, как в приложении — в главном потоке
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh stub with no
     * orders, drivers or sockets left over.
     */
    private val server = DriverServer().start()
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("SOVA_PREFS", Context.MODE_PRIVATE)
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        server.shutdown()
    }

    /**
     * Passing null to putString removes the key, so launch() with no argument starts signed out.
     * commit makes the write finish before the activity starts.
     */
    private fun launch(phone: String? = null) {
        System.setProperty("sova.server", server.address)
        prefs.edit().putString("PHONE_NUMBER", phone).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls the condition for up to 10 seconds while the compose dispatcher runs, and fails the
     * test on timeout.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    private fun waitText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Each click waits for idle so the composition settles. Network work started by the click may
     * still be running, which is why the tests wait on texts afterwards.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }
    /**
     * Replaces the field's text rather than appending to it, so a field can be retyped, as
     * passCode does with the code.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    // Телефон, код (сначала неверный) и экран регистрации
    private fun passCode() {
        type("Номер телефона", PHONE)
        click("Получить код")
        // The real code is taken from the latest toast after its prefix; if the prefix is missing,
        // removePrefix leaves the text unchanged.
        val code = ShadowToast.getTextOfLatestToast().removePrefix("Код подтверждения: ")
        // A wrong code of 0 goes first, so the rejection toast is checked before the real code is
        // entered.
        type("Код подтверждения", "0")
        click("Подтвердить")
        assertEquals("Неверный код", ShadowToast.getTextOfLatestToast())
        type("Код подтверждения", code)
        click("Подтвердить")
        waitText("Регистрация")
    }

    @Test
    fun driverSignsUpAndReachesMainScreen() {
        launch()
        passCode()
        type("ФИО", "Иван Петров")
        type("Номер машины", "А123ВС")
        type("Модель машины", "КамАЗ")
        click("Зарегистрироваться")
        waitText("Мои заказы")
        assertEquals("Регистрация успешно завершена!", ShadowToast.getTextOfLatestToast())
        assertEquals("КамАЗ", server.drivers[PHONE]!!.getString("car_model"))
        assertEquals(PHONE, prefs.getString("PHONE_NUMBER", null))
        // The socket opens asynchronously after registration, so the test waits until the stub
        // records it under the phone.
        waitFor { PHONE in server.sockets }
    }

    @Test
    fun refusedOrUnreachableRegistrationShowsError() {
        launch()
        passCode()
        type("ФИО", "Иван Петров")
        click("Зарегистрироваться")
        // Only the name is filled, so the stub rejects car_number, the first blank field it
        // checks, and the app shows that error text.
        waitFor { ShadowToast.getTextOfLatestToast() == "Ошибка регистрации: не заполнено поле car_number" }
        System.setProperty("sova.server", "ws://127.0.0.1:1")
        click("Зарегистрироваться")
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Ошибка сети: ") }
        assertNull(prefs.getString("PHONE_NUMBER", null))
        assertEquals(0, server.drivers.size)
    }

    @Test
    fun savedPhoneOpensMainScreenAndSocket() {
        launch(PHONE)
        // With a saved phone, the main screen is present right after launch, with no sign-in
        // steps.
        compose.onNodeWithText("Мои заказы").assertExists()
        waitFor { PHONE in server.sockets }
        click("Поддержка")
        compose.onNodeWithText("Служба поддержки", substring = true).assertExists()
    }

    @Test
    fun ordersLoadArriveAndRefresh() {
        // This order exists before launch, so it arrives through the initial load. The second one
        // is created after the socket opens and is expected to arrive pushed through it.
        server.createOrder("ул. Ленина, 1")
        launch(PHONE)
        waitText("ул. Ленина, 1")
        waitFor { PHONE in server.sockets }
        server.createOrder("ул. Мира, 2")
        waitText("ул. Мира, 2")
        // Order 1 is the first order created in this test. Marking it accepted directly in the
        // stub removes it from the open orders, so the refresh must drop it and keep the other.
        server.orders.getValue("1").put("status", "accepted")
        click("Обновить")
        waitFor { compose.onAllNodesWithText("ул. Ленина, 1").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("ул. Мира, 2").assertExists()
    }

    @Test
    fun respondingSendsResponseAndShowsItsStatus() {
        val id = server.createOrder("ул. Ленина, 1")
        launch(PHONE)
        waitText("ул. Ленина, 1")
        click("Откликнуться")
        type("Время доставки", "10:00")
        type("Цена", "5000")
        type("Адрес отправления", "Склад")
        click("Отправить")
        waitText("Вы откликнулись")
        waitText("Статус: pending")
        // The stub keys responses by the pair of order id and driver phone.
        assertEquals("5000", server.responses[id to PHONE]!!.getString("price"))
    }

    @Test
    fun acceptedOrderIsFollowedToCompletion() {
        val id = server.createOrder("ул. Ленина, 1")
        launch(PHONE)
        waitFor { PHONE in server.sockets }
        // The response is sent through the activity method instead of the form. The test then acts
        // as the customer and accepts it over HTTP.
        scenario!!.onActivity { it.sendOrderResponse(id, "10:00", "5000", "Склад") }
        waitFor { server.responses.containsKey(id to PHONE) }
        server.post("/api/orders/$id/accept", JSONObject().put("driver_phone", PHONE))
        click("Мои заказы")
        click("Обновить")
        waitText("Статус: accepted")
        click("В пути")
        waitText("Статус: on_the_way")
        click("Завершить")
        waitText("Статус: completed")
        click("Обновить")
        waitFor { compose.onAllNodesWithText("ул. Ленина, 1").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun failedOrdersLoadGivesEmptyList() {
        // The mock answers its only request with 500, covering a non-2xx reply; the second address
        // covers a failed connection. Both are expected to give an empty list.
        val failing = MockWebServer().apply { enqueue(MockResponse().setResponseCode(500)) }
        for (address in listOf(failing.url("/").toString().trimEnd('/'), "http://127.0.0.1:1")) {
            System.setProperty("sova.server", address)
            var result: List<Order>? = null
            // loadOrders is called outside any activity. Its callback runs on Main, which is the
            // main looper under Robolectric, so the loop idles that looper every 10 ms, up to 1000
            // times (about 10 seconds), until a result arrives.
            GlobalScope.launch { loadOrders { result = it } }
            repeat(1000) { if (result == null) Thread.sleep(10).also { shadowOf(getMainLooper()).idle() } }
            assertEquals(emptyList<Order>(), result)
        }
        failing.shutdown()
    }

    @Test
    fun reconnectKeepsDeliveringMessages() {
        launch(PHONE)
        waitFor { PHONE in server.sockets }
        // The old socket is kept so that the identity check below proves the reconnect registered
        // a new socket object under the phone.
        val old = server.sockets[PHONE]
        scenario!!.onActivity { it.reconnectWebSocket(PHONE) }
        waitFor { server.sockets[PHONE].let { it != null && it !== old } }
        server.createOrder("ул. Мира, 2")
        waitText("ул. Мира, 2")
    }
}
