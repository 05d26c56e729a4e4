package com.pelbevan.wrkmode.ui.screens.auth

import androidx.compose.runtime.MutableState

import com.pelbevan.wrkmode.data.repository.HrRepository

internal suspend fun performLogin(
    repository: HrRepository,
    onLoginSuccess: () -> Unit,
    emailDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    isLoadingDelegate: MutableState<Boolean>,
    errorMessageDelegate: MutableState<String>
) {
    val email = emailDelegate.value.trim()
    // Unlike the email, the password is not trimmed, so surrounding spaces reach the login call.
    val password = passwordDelegate.value
    val result = repository.login(email, password)
    // Cleared before branching, so loading ends on both success and failure.
    isLoadingDelegate.value = false
    if (result.isSuccess) {
        onLoginSuccess()
    } else {
        errorMessageDelegate.value = result.exceptionOrNull()?.message ?: "Login failed. Please check credentials."
    }
}
