package com.example.sovamyappdriver

// Адрес сервера водителей (WebSocket и HTTP API); системное свойство sova.server задаёт другой
fun serverAddress(): String = System.getProperty("sova.server", "wss://driver-server.example")
