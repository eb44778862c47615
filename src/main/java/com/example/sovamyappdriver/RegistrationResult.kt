package com.example.sovamyappdriver

// Класс для результата регистрации
data class RegistrationResult(
    val success: Boolean,
    val error: String? = null
)
