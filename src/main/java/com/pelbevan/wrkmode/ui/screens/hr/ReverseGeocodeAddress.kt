/*
 * Turns the active coordinates into one address line with the platform Geocoder. It then writes
 * that text to resolvedAddress on the main thread.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import android.content.Context
import android.location.Geocoder
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reverseGeocodeAddress(
    context: Context,
    activeLat: Double?,
    activeLng: Double?,
    resolvedAddress: MutableState<String>
) {
    try {
        val geocoder = Geocoder(context, Locale.getDefault())
        @Suppress("DEPRECATION")
        val addr = geocoder.getFromLocation(activeLat!!, activeLng!!, 1)?.firstOrNull()
        // Without a full address line, locality and admin area are joined. With no match at all
        // this gives an empty string, which later falls back to coordinates.
        val addrText = addr?.getAddressLine(0) ?: listOfNotNull(addr?.locality, addr?.adminArea).joinToString(", ")
        withContext(Dispatchers.Main) {
            resolveAddressText(addrText, activeLat, activeLng, resolvedAddress)
        }
    } catch (e: Exception) {
        // Fall back to showing raw coordinates when geocoding fails
        withContext(Dispatchers.Main) {
            // Null coordinates also end up here, because the !! checks throw inside the try.
            showGpsAddress(activeLat, activeLng, resolvedAddress)
        }
    }
}
