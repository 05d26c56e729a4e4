/*
 * Stores each emitted auth token and only then sets isAuthLoaded, so a null token that has arrived
 * can be told apart from one not yet loaded.
 */
package com.pelbevan.wrkmode.ui.navigation

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class AuthTokenCollector(
    private val currentToken: MutableState<String?>,
    private val isAuthLoaded: MutableState<Boolean>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        currentToken.value = value
        isAuthLoaded.value = true
    }
}
