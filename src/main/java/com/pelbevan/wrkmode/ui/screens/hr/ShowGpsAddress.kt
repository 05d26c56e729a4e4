/*
 * Formats coordinates to five decimals with Locale.US, so 12.3456789 becomes 12.34568, always with
 * a dot separator.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import androidx.compose.runtime.MutableState
import java.util.Locale

internal fun showGpsAddress(
    activeLat: Double?,
    activeLng: Double?,
    resolvedAddress: MutableState<String>
) {
    resolvedAddress.value = "GPS: ${"%.5f, %.5f".format(Locale.US, activeLat, activeLng)}"
}
