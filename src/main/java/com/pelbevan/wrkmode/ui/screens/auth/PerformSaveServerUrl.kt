/*
 * Saves the entered server URL unchanged through the session manager, and hides the server dialog
 * only after that call returns.
 */
package com.pelbevan.wrkmode.ui.screens.auth

import androidx.compose.runtime.MutableState

import com.pelbevan.wrkmode.data.local.SessionManager

internal suspend fun performSaveServerUrl(
    sessionManager: SessionManager,
    customUrlInput: MutableState<String>,
    showServerDialog: MutableState<Boolean>
) {
    val url = customUrlInput.value
    sessionManager.saveBaseUrl(url)
    showServerDialog.value = false
}
