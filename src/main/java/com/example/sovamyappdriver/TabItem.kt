/*
 * Three tab choices, declared in order: MyOrders, Orders, Support.
 */
package com.example.sovamyappdriver

enum class TabItem {
    MyOrders,
    Orders,
    Support
}
