package com.example.sovamyappdriver

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlin.random.Random
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    var webSocketManager: WebSocketManager? = null
        private set

    fun sendWebSocketMessage(message: JSONObject) {
        webSocketManager?.sendMessage(message.toString())
    }

    fun requestOrdersList() {
        webSocketManager?.requestOrdersList()
    }
    fun sendOrderResponse(orderId: String, deliveryTime: String, price: String, startAddress: String) {
        webSocketManager?.sendOrderResponse(orderId, deliveryTime, price, startAddress)
    }
    fun reconnectWebSocket(phone: String) {
        webSocketManager?.disconnect()
        webSocketManager = WebSocketManager(phone)
        webSocketManager?.connect()
    }
    fun requestFreshOrders() {
        webSocketManager?.requestFreshOrders()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Цвета Sova
            val SovaBlue = Color(0xFF0D47A1)
            val SovaWhite = Color(0xFFFFFFFF)
            val SovaBg = Color(0xFFF5F5F5) // Светло-серый фон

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
                    val savedPhone = sharedPref.getString("PHONE_NUMBER", null)

                    if (savedPhone != null) {
                        MainScreen()
                    } else {
                        AuthFlow()
                    }
                }
            }
        }
        val sharedPref = getSharedPreferences("SOVA_PREFS", Context.MODE_PRIVATE)
        val savedPhone = sharedPref.getString("PHONE_NUMBER", null)
        if (savedPhone != null) {
            connectToWebSocket(savedPhone)
        }
    }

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
                                    sharedPref.edit().apply {
                                        putString("PHONE_NUMBER", phoneNumber)
                                        apply()
                                    }
                                    connectToWebSocket(phoneNumber)

                                    Toast.makeText(context, "Регистрация успешно завершена!", Toast.LENGTH_SHORT).show()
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


    private fun connectToWebSocket(phoneNumber: String) {
        webSocketManager?.disconnect()
        webSocketManager = WebSocketManager(phoneNumber)
        webSocketManager?.setListener(object : WebSocketListener {
            override fun onNewOrder(order: Order) {
                // Обработка новых заказов
                runOnUiThread {
                    // Здесь будет логика отображения нового заказа
                }
            }
            override fun onOrdersList(orders: List<Order>) {
                // Обработка списка заказов
                runOnUiThread {
                    // Обнови список заказов в UI
                }
            }
            override fun onActiveOrdersList(orders: List<Order>) {
                // Обработка списка активных заказов
                runOnUiThread {
                    // Покажи активные заказы
                }
            }
            override fun onOrderStatusUpdate(orderId: String, status: String) {
                // Обработка обновления статуса
                runOnUiThread {
                    // Обнови статус заказа
                }
            }
            override fun onResponseStatusUpdate(orderId: String, status: String) {
                // Обработка обновления статуса ответа
                runOnUiThread {
                    // Обнови статус ответа на заказ
                }
            }
        })
        webSocketManager?.connect()
    }

    override fun onDestroy() {
        super.onDestroy()
        webSocketManager?.disconnect()
    }
}
