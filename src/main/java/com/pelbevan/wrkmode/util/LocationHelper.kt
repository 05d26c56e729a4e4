/*
 * Gets one current GPS fix and reports the outcome as a LocationFetchResult instead of throwing.
 * getStrictLocation checks in order: permission, then whether the GPS provider is on, then waits
 * at most FIX_TIMEOUT_MS for a single fresh fix from currentFix, and finally rejects fixes flagged
 * as mock. Each check that fails returns its own result, and Failure carries a message ready to
 * show. calculateDistanceMeters stands apart and measures between two coordinates with the
 * platform's Location.distanceBetween.
 */
package com.pelbevan.wrkmode.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/** What a strict location request ends in. */
sealed class LocationFetchResult {
    data class Success(val latitude: Double, val longitude: Double) : LocationFetchResult()
    object PermissionMissing : LocationFetchResult()
    object GpsDisabled : LocationFetchResult()
    object MockLocationBlocked : LocationFetchResult()
    data class Failure(val reason: String) : LocationFetchResult()
}

/** Attendance location on the platform LocationManager: a fresh GPS fix, mock locations refused. */
object LocationHelper {
    private const val FIX_TIMEOUT_MS = 20_000L

    /**
     * Either fine or coarse permission counts as granted.
     */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun isGpsEnabled(context: Context): Boolean {
        // A missing LocationManager reads as GPS off rather than throwing.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun calculateDistanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
        // distanceBetween writes the distance into result[0]. A one-slot array suffices because no
        // bearings are read.
        val result = FloatArray(1)
        Location.distanceBetween(lat1, lng1, lat2, lng2, result)
        return result[0]
    }

    suspend fun getStrictLocation(context: Context): LocationFetchResult {
        if (!hasLocationPermission(context)) return LocationFetchResult.PermissionMissing
        if (!isGpsEnabled(context)) return LocationFetchResult.GpsDisabled
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = try {
            // withTimeoutOrNull turns a fix slower than 20 s into null and cancels currentFix, and
            // with it the platform request. A null location from the provider also lands in
            // Failure.
            withTimeoutOrNull(FIX_TIMEOUT_MS) { currentFix(context, lm) }
        } catch (e: SecurityException) {
            // A SecurityException from the request maps back to PermissionMissing.
            return LocationFetchResult.PermissionMissing
        } ?: return LocationFetchResult.Failure("Could not get a GPS fix. Move to an open area and try again.")
        // isMock exists from API 31 (S); older versions fall back to the deprecated
        // isFromMockProvider.
        val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider
        return if (isMock) LocationFetchResult.MockLocationBlocked
        else LocationFetchResult.Success(location.latitude, location.longitude)
    }

    @Suppress("MissingPermission")
    private suspend fun currentFix(context: Context, lm: LocationManager): Location? =
        suspendCancellableCoroutine { cont ->
            val signal = CancellationSignal()
            // Cancelling the coroutine, as the timeout does, cancels the platform request through
            // the signal.
            cont.invokeOnCancellation { signal.cancel() }
            // The callback runs on the main executor. The isActive check drops a location that
            // arrives after the coroutine was cancelled.
            LocationManagerCompat.getCurrentLocation(lm, LocationManager.GPS_PROVIDER, signal, ContextCompat.getMainExecutor(context)) { loc ->
                if (cont.isActive) cont.resume(loc)
            }
        }
}
