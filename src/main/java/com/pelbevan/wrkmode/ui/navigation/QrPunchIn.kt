/*
 * Punches in with a scanned QR token after fetching a location through
 * LocationHelper.getStrictLocation. Only a Success result reaches repository.punchIn. Every
 * outcome, success or not, pops the back stack once and then reports through a notification or a
 * toast. A successful punch also schedules a checkout reminder, which CheckoutReminderReceiver
 * later handles.
 */
package com.pelbevan.wrkmode.ui.navigation

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavHostController

import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.util.LocationFetchResult
import com.pelbevan.wrkmode.util.LocationHelper
import com.pelbevan.wrkmode.util.NotificationHelper

internal suspend fun qrPunchIn(
    context: Context,
    repository: HrRepository,
    qrToken: String,
    navController: NavHostController
) {
    // Fetch a verified GPS location before punching in
    val locRes = LocationHelper.getStrictLocation(context)
    when (locRes) {
        is LocationFetchResult.Success -> {
            val res = repository.punchIn(locRes.latitude, locRes.longitude, qrToken)
            // The scan screen is popped before the result is reported, whether or not the server
            // accepted the punch.
            navController.popBackStack()
            if (res.isSuccess) {
                // A notification supplied in the punch response is shown as given, including its
                // late flag, time and status; without one, a fixed confirmation marked not late is
                // shown.
                val punchNotif = res.getOrNull()?.notification
                if (punchNotif != null) {
                    NotificationHelper.showAttendanceNotification(
                        context, punchNotif.title, punchNotif.message, punchNotif.isLate, true, punchNotif.time, punchNotif.status
                    )
                } else {
                    NotificationHelper.showAttendanceNotification(
                        context, "Attendance Check-In Confirmed", "QR Punch In verified with GPS coordinates!", false, true
                    )
                }
                // The reminder is always scheduled with an 18:30 end and a fixed shift name,
                // whatever shift the response describes; the receiver turns an 18:30 end into
                // 14:00:00 on Saturdays.
                NotificationHelper.scheduleCheckoutReminder(context, "18:30", "Morning Shift")
                Toast.makeText(context, "QR Punch In verified with GPS!", Toast.LENGTH_SHORT).show()
            } else {
                // Shows the failure's own message, falling back to a generic text when the Result
                // carries none.
                Toast.makeText(
                    context,
                    res.exceptionOrNull()?.message ?: "QR punch failed",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        is LocationFetchResult.PermissionMissing -> {
            navController.popBackStack()
            Toast.makeText(context, "Location permission is required for attendance marking.", Toast.LENGTH_LONG).show()
        }
        is LocationFetchResult.GpsDisabled -> {
            navController.popBackStack()
            Toast.makeText(context, "GPS is disabled. Attendance cannot be recorded without location.", Toast.LENGTH_LONG).show()
        }
        is LocationFetchResult.MockLocationBlocked -> {
            navController.popBackStack()
            Toast.makeText(context, "Mock Location / Fake GPS Detected! Spoofing is strictly prohibited.", Toast.LENGTH_LONG).show()
        }
        is LocationFetchResult.Failure -> {
            navController.popBackStack()
            Toast.makeText(context, locRes.reason, Toast.LENGTH_LONG).show()
        }
    }
}
