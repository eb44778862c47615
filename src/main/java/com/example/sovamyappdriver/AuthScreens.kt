/*
 * Draws the three sign-in forms as stateless composables: the phone number form, the
 * confirmation-code form and the driver registration form. Every field value comes in as a
 * parameter, and every edit or button press goes out through a callback, so the caller owns the
 * state and decides which screen comes next. All three share one private layout that puts the
 * title above the controls it is given.
 */
package com.example.sovamyappdriver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Экраны входа: телефон, код подтверждения, регистрация
@Composable
private fun AuthScreen(title: String, content: @Composable ColumnScope.() -> Unit) {
    // systemBarsPadding comes before the 24 dp padding. The content is first kept clear of the
    // status and navigation bars, then inset further, and the children are spaced 12 dp apart.
    Column(Modifier.systemBarsPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        content()
    }
}

@Composable
fun PhoneInputScreen(phoneNumber: String, onPhoneChange: (String) -> Unit, onNext: () -> Unit, isLoading: Boolean) {
    AuthScreen("Вход для водителя") {
        OutlinedTextField(phoneNumber, onPhoneChange, label = { Text("Номер телефона") })
        // While isLoading is true the button is disabled, so onNext cannot fire again during a
        // pending request; the field stays editable.
        Button(onClick = onNext, enabled = !isLoading) { Text("Получить код") }
    }
}

@Composable
fun VerificationScreen(verificationCode: String, onCodeChange: (String) -> Unit, onVerify: () -> Unit) {
    AuthScreen("Подтверждение номера") {
        OutlinedTextField(verificationCode, onCodeChange, label = { Text("Код подтверждения") })
        // Unlike the other two screens, this button takes no loading flag and is always enabled.
        Button(onClick = onVerify) { Text("Подтвердить") }
    }
}

@Composable
fun RegistrationScreen(
    fullName: String,
    carNumber: String,
    carModel: String,
    onFullNameChange: (String) -> Unit,
    onCarNumberChange: (String) -> Unit,
    onCarModelChange: (String) -> Unit,
    onSubmit: () -> Unit,
    isLoading: Boolean
) {
    AuthScreen("Регистрация") {
        OutlinedTextField(fullName, onFullNameChange, label = { Text("ФИО") })
        OutlinedTextField(carNumber, onCarNumberChange, label = { Text("Номер машины") })
        OutlinedTextField(carModel, onCarModelChange, label = { Text("Модель машины") })
        Button(onClick = onSubmit, enabled = !isLoading) { Text("Зарегистрироваться") }
    }
}
