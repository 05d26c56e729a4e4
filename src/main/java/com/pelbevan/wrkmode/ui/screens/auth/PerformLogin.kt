/*
 * Sends the trimmed email and unchanged password to the repository login, clears the loading flag
 * on either outcome, then calls the success callback or records an error.
 */
package com.pelbevan.wrkmode.ui.screens.auth

import androidx.compose.runtime.MutableState

import com.pelbevan.wrkmode.data.repository.HrRepository

internal suspend fun performLogin(
    repository: HrRepository,
    onLoginSuccess: () -> Unit,
    emailInput: MutableState<String>,
    passwordInput: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    val email = emailInput.value.trim()
    val password = passwordInput.value
    val result = repository.login(email, password)
    isLoading.value = false
    if (result.isSuccess) {
        onLoginSuccess()
    } else {
        // A failure whose exception has no message gets this fixed text instead.
        errorMessage.value = result.exceptionOrNull()?.message ?: "Login failed. Please check credentials."
    }
}
