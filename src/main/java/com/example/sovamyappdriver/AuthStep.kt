/*
 * Four authentication stages, declared as phone, then verification, registration and completed.
 */
package com.example.sovamyappdriver

enum class AuthStep {
    PHONE,
    VERIFICATION,
    REGISTRATION,
    COMPLETED
}
