/*
 * Publishes a geocoded address. If the address is blank, it publishes the raw latitude and
 * longitude text instead.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import androidx.compose.runtime.MutableState

internal fun resolveAddressText(
    addrText: String,
    activeLat: Double?,
    activeLng: Double?,
    resolvedAddress: MutableState<String>
) {
    resolvedAddress.value = addrText.ifBlank { "Lat: $activeLat, Lng: $activeLng" }
}
