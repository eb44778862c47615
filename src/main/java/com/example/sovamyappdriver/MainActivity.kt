/*
 * Runs the driver app's single activity. On start it checks a saved phone number and shows either
 * a phone, code and registration flow or the main tabbed screen. A WebSocketManager built for that
 * phone feeds server events into two observable order lists, openOrders and driverOrders; listener
 * callbacks post every change to the UI thread so Compose redraws the cards. MainScreen also fills
 * both lists once through loadOrders and loadDriverOrders. Its buttons send status, completion and
 * response messages back through the same manager. Registration must succeed and store the phone
 * before connectToWebSocket runs, and onDestroy disconnects.
 */
package com.example.sovamyappdriver

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Null until connectToWebSocket runs, so every forwarding method below does nothing before a
     * phone is known; only this class can replace it.
     */
    var webSocketManager: WebSocketManager? = null
        private set

    // Заказы на экране: открытые и заказы водителя
    val openOrders = mutableStateListOf<Order>()
    /**
     * Snapshot state lists: replacing an element by index triggers recomposition, which is why
     * setOrderStatus and OrdersTab store copies back instead of changing orders in place.
     */
    val driverOrders = mutableStateListOf<Order>()

    /**
     * Serialises the JSON to text before handing it to the manager; with no manager yet the safe
     * call skips sending.
     */
    fun sendWebSocketMessage(message: JSONObject) {
        webSocketManager?.sendMessage(message.toString())
    }

    fun requestOrdersList() {
        webSocketManager?.requestOrdersList()
    }
    fun sendOrderResponse(orderId: String, deliveryTime: String, price: String, startAddress: String) {
        webSocketManager?.sendOrderResponse(orderId, deliveryTime, price, startAddress)
    }
    /**
     * Public entry to connectToWebSocket, which disconnects any current manager before building a
     * new one for this phone.
     */
    fun reconnectWebSocket(phone: String) {
        connectToWebSocket(phone)
    }
    fun requestFreshOrders() {
        webSocketManager?.requestFreshOrders()
    }
    /**
     * The screen choice happens inside setContent, while the socket below is opened separately
     * from the same preference, so a returning driver gets the main screen and a live connection
     * without passing through AuthFlow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Цвета Sova
            val SovaBlue = Color(0xFF0D47A1)
            val SovaWhite = Color.White
            val SovaBg = Color(0xFFF5F5F5) // Светло-серый фон

            // Only these four colour roles are set; every other Material 3 role keeps the
            // light-scheme default.
            val SovaColorScheme = lightColorScheme(
                primary = SovaBlue,       // Основной цвет (Кнопки, акценты)
                background = SovaBg,      // Фон всех экранов
                surface = SovaWhite,      // Цвет поверхностей
                secondary = SovaWhite
            )

            MaterialTheme(colorScheme = SovaColorScheme) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val context = LocalContext.current
                    // Проверяем сохраненные данные
                    val sharedPref = context.getSharedPreferences("SOVA_PREFS", Context.MODE_PRIVATE)
                    // This preference is read, not observed, so saving a phone later does not flip
                    // this branch; AuthFlow reaches MainScreen through its own COMPLETED step
                    // instead.
                    val savedPhone = sharedPref.getString("PHONE_NUMBER", null)

                    if (savedPhone != null) {
                        MainScreen()
                    } else {
                        AuthFlow()
                    }
                }
            }
        }
        // Read again outside Compose so the connection is opened once per onCreate rather than
        // from the composition, where it could repeat on recomposition.
        val sharedPref = getSharedPreferences("SOVA_PREFS", Context.MODE_PRIVATE)
        val savedPhone = sharedPref.getString("PHONE_NUMBER", null)
        if (savedPhone != null) {
            connectToWebSocket(savedPhone)
        }
    }

    /**
     * Steps go PHONE, VERIFICATION, REGISTRATION, COMPLETED. All inputs live in remember state, so
     * they survive recomposition but are lost if the activity is recreated, which restarts at
     * PHONE.
     */
    @Composable
    fun AuthFlow() {
        var currentStep by remember { mutableStateOf(AuthStep.PHONE) }
        var phoneNumber by remember { mutableStateOf("") }
        var verificationCode by remember { mutableStateOf("") }
        var serverCode by remember { mutableStateOf("") }
        var fullName by remember { mutableStateOf("") }
        var carNumber by remember { mutableStateOf("") }
        var carModel by remember { mutableStateOf("") }
        var isLoading by remember { mutableStateOf(false) }
        val context = LocalContext.current
        val coroutineScope = rememberCoroutineScope()

        when (currentStep) {
            AuthStep.PHONE -> {
                PhoneInputScreen(
                    phoneNumber = phoneNumber,
                    onPhoneChange = { phoneNumber = it },
                    onNext = {
                        coroutineScope.launch {
                            isLoading = true
                            // Код подтверждения генерируется локально (мок)
                            serverCode = Random.nextInt(1000, 9999).toString()
                            Toast.makeText(context, "Код подтверждения: $serverCode", Toast.LENGTH_LONG).show()
                            isLoading = false
                            currentStep = AuthStep.VERIFICATION
                        }
                    },
                    isLoading = isLoading
                )
            }

            AuthStep.VERIFICATION -> {
                VerificationScreen(
                    verificationCode = verificationCode,
                    onCodeChange = { verificationCode = it },
                    onVerify = {
                        // Здесь: проверка кода с серверным (мок)
                        if (verificationCode == serverCode) {
                            currentStep = AuthStep.REGISTRATION
                        } else {
                            Toast.makeText(context, "Неверный код", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }

            AuthStep.REGISTRATION -> {
                RegistrationScreen(
                    fullName = fullName,
                    carNumber = carNumber,
                    carModel = carModel,
                    onFullNameChange = { fullName = it },
                    onCarNumberChange = { carNumber = it },
                    onCarModelChange = { carModel = it },
                    onSubmit = {
                        coroutineScope.launch {
                            isLoading = true
                            // Any exception from registerDriver ends up in the catch below as a
                            // network error message; finally resets isLoading on every path so the
                            // form can be submitted again.
                            try {
                                println("Начало регистрации для номера: $phoneNumber")

                                val result = registerDriver(
                                    driverPhone = phoneNumber,
                                    driverName = fullName,
                                    carNumber = carNumber,
                                    carModel = carModel
                                )

                                if (result.success) {
                                    // ✅ УСПЕШНАЯ РЕГИСТРАЦИЯ - сохраняем данные локально
                                    val sharedPref = context.getSharedPreferences("SOVA_PREFS", Context.MODE_PRIVATE)
                                    // apply() writes in the background, but connectToWebSocket
                                    // receives phoneNumber directly, so it does not depend on the
                                    // write having finished.
                                    sharedPref.edit().apply {
                                        putString("PHONE_NUMBER", phoneNumber)
                                        apply()
                                    }
                                    connectToWebSocket(phoneNumber)

                                    Toast.makeText(context, "Регистрация успешно завершена!", Toast.LENGTH_SHORT).show()
                                    // COMPLETED renders MainScreen from inside AuthFlow, because
                                    // the branch in onCreate read the preference before
                                    // registration.
                                    currentStep = AuthStep.COMPLETED
                                } else {
                                    // ❌ ОШИБКА
                                    Toast.makeText(
                                        context,
                                        "Ошибка регистрации: ${result.error ?: "Неизвестная ошибка"}",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } catch (e: Exception) {
                                println("Ошибка при регистрации: ${e.message}")
                                Toast.makeText(context, "Ошибка сети: ${e.message}", Toast.LENGTH_LONG).show()
                            } finally {
                                isLoading = false
                            }
                        }
                    },
                    isLoading = isLoading
                )
            }

            AuthStep.COMPLETED -> {
                // Переход на основной экран
                MainScreen()
            }
        }
    }


    /**
     * The old manager is disconnected before being replaced, and the listener is set before
     * connect() is called.
     */
    private fun connectToWebSocket(phoneNumber: String) {
        webSocketManager?.disconnect()
        webSocketManager = WebSocketManager(phoneNumber)
        webSocketManager?.setListener(object : WebSocketListener {
            override fun onNewOrder(order: Order) {
                // Обработка новых заказов
                runOnUiThread {
                    // Appended with no id check; a later onOrdersList clears and replaces the
                    // whole list.
                    openOrders.add(order)
                }
            }
            override fun onOrdersList(orders: List<Order>) {
                // Обработка списка заказов
                runOnUiThread {
                    openOrders.setAll(orders)
                }
            }
            override fun onActiveOrdersList(orders: List<Order>) {
                // Обработка списка активных заказов
                runOnUiThread {
                    driverOrders.setAll(orders)
                }
            }
            override fun onOrderStatusUpdate(orderId: String, status: String) {
                // Обработка обновления статуса
                runOnUiThread {
                    // Order status updates and response status updates both go through the same
                    // helper and are treated alike.
                    setOrderStatus(orderId, status)
                }
            }
            override fun onResponseStatusUpdate(orderId: String, status: String) {
                // Обработка обновления статуса ответа
                runOnUiThread {
                    setOrderStatus(orderId, status)
                }
            }
        })
        webSocketManager?.connect()
    }

    /**
     * Clears and refills rather than swapping the list object, since the composables hold these
     * exact instances; an empty input leaves the list empty.
     */
    private fun MutableList<Order>.setAll(orders: List<Order>) {
        clear()
        addAll(orders)
    }

    // Статус заказа меняется везде, где заказ показан
    private fun setOrderStatus(orderId: String, status: String) {
        for (list in listOf(openOrders, driverOrders)) {
            // Every match in both lists gets a copy with the new status. For example, an order
            // shown in both openOrders and driverOrders changes in both, and an unknown id changes
            // nothing.
            for (i in list.indices) if (list[i].id == orderId) list[i] = list[i].copy(status = status)
        }
    }

    @Composable
    fun MainScreen() {
        // MainScreen opens on the Orders tab each time it enters the composition.
        var currentTab by remember { mutableStateOf(TabItem.Orders) }
        // Keyed on Unit, so the first load runs once when MainScreen appears, not on tab switches.
        // loadOrders is launched as a child so it runs alongside loadDriverOrders instead of
        // waiting for it.
        LaunchedEffect(Unit) {
            // A missing phone becomes an empty string, which is passed on unchanged.
            val phone = getSharedPreferences("SOVA_PREFS", Context.MODE_PRIVATE).getString("PHONE_NUMBER", null) ?: ""
            launch { loadOrders { openOrders.setAll(it) } }
            loadDriverOrders(phone) { driverOrders.setAll(it) }
        }
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            // The selected index comes from the enum ordinal, and values() emits tabs in the same
            // declaration order, so index and tab always line up.
            TabRow(selectedTabIndex = currentTab.ordinal) {
                TabItem.values().forEach { tab ->
                    val title = when (tab) {
                        TabItem.MyOrders -> "Мои заказы"
                        TabItem.Orders -> "Заказы"
                        TabItem.Support -> "Поддержка"
                    }
                    Tab(selected = tab == currentTab, onClick = { currentTab = tab }, text = { Text(title) })
                }
            }
            when (currentTab) {
                // Nothing here edits driverOrders directly; it changes only through listener
                // callbacks or the first load.
                TabItem.MyOrders -> OrderList(driverOrders, onRefresh = { webSocketManager?.requestActiveOrders() }) { order ->
                    Row {
                        // These buttons only send messages; the card's status text changes when a
                        // status update comes back through the listener.
                        TextButton(onClick = { webSocketManager?.sendLocationStatus(order.id, "on_the_way") }) { Text("В пути") }
                        TextButton(onClick = { webSocketManager?.sendLocationStatus(order.id, "arrived") }) { Text("На месте") }
                        TextButton(onClick = { webSocketManager?.sendOrderCompletion(order.id) }) { Text("Завершить") }
                    }
                }
                TabItem.Orders -> OrdersTab()
                TabItem.Support -> Text(
                    "Служба поддержки Sova\nПо вопросам заказов, оплаты и работы приложения обращайтесь к диспетчеру.",
                    Modifier.padding(16.dp)
                )
            }
        }
    }

    @Composable
    private fun OrdersTab() {
        // Holds the order whose response dialog is open; null means no dialog is shown.
        var respondTo by remember { mutableStateOf<Order?>(null) }
        OrderList(openOrders, onRefresh = { requestFreshOrders() }) { order ->
            if (order.hasResponded) {
                Text("Вы откликнулись", color = MaterialTheme.colorScheme.primary)
            } else {
                Button(onClick = { respondTo = order }) { Text("Откликнуться") }
            }
        }
        respondTo?.let { order ->
            ResponseDialog(onDismiss = { respondTo = null }) { details ->
                sendOrderResponse(order.id, details.deliveryTime, details.price, details.startAddress)
                // Looked up by id again, since the list may have been replaced while the dialog
                // was open; if the order is gone, i is -1 and only the dialog closes.
                val i = openOrders.indexOfFirst { it.id == order.id }
                if (i >= 0) openOrders[i] = openOrders[i].copy(hasResponded = true)
                respondTo = null
            }
        }
    }

    @Composable
    private fun OrderList(orders: List<Order>, onRefresh: () -> Unit, actions: @Composable (Order) -> Unit) {
        // The refresh button is the first lazy item, so it scrolls away with the cards; actions
        // lets each tab add its own controls at the bottom of every card.
        LazyColumn(Modifier.padding(horizontal = 16.dp)) {
            item { Button(onClick = onRefresh, Modifier.padding(vertical = 8.dp)) { Text("Обновить") } }
            items(orders) { order ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(order.address, style = MaterialTheme.typography.titleMedium)
                        Text("Бетон: ${order.mixType}, ${order.volume} м³")
                        Text("Дата и время: ${order.datetime}")
                        Text("Статус: ${order.status}")
                        actions(order)
                    }
                }
            }
        }
    }

    // Отклик на заказ: время доставки, цена и адрес отправления
    @Composable
    private fun ResponseDialog(onDismiss: () -> Unit, onSend: (OrderDetails) -> Unit) {
        // The fields start empty each time the dialog enters the composition, and Send passes them
        // on exactly as typed.
        var deliveryTime by remember { mutableStateOf("") }
        var price by remember { mutableStateOf("") }
        var startAddress by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Отклик на заказ") },
            text = {
                Column {
                    OutlinedTextField(deliveryTime, { deliveryTime = it }, label = { Text("Время доставки") })
                    OutlinedTextField(price, { price = it }, label = { Text("Цена") })
                    OutlinedTextField(startAddress, { startAddress = it }, label = { Text("Адрес отправления") })
                }
            },
            confirmButton = { Button(onClick = { onSend(OrderDetails(deliveryTime, price, startAddress)) }) { Text("Отправить") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
        )
    }

    /**
     * Closes the current socket whenever the activity is destroyed, including on configuration
     * changes; the next onCreate connects again from the saved phone.
     */
    override fun onDestroy() {
        super.onDestroy()
        webSocketManager?.disconnect()
    }
}
