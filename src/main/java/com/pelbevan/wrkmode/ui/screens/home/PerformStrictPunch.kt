/*
 * Gets a location from LocationHelper.getStrictLocation and, on success, sends the coordinates to
 * the repository as a check-in or check-out. It then shows a notification, schedules or cancels
 * the checkout reminder and reloads the dashboard. Every other location outcome skips submission
 * and instead raises a permission request or a dialog through the caller's state holders. Each
 * branch clears isPunching and locationStatusText, so the screen leaves its busy state whichever
 * way the fetch ends.
 */
package com.pelbevan.wrkmode.ui.screens.home

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.pelbevan.wrkmode.data.model.DashboardData
import com.pelbevan.wrkmode.data.model.PunchNotification
import com.pelbevan.wrkmode.data.model.PunchResult
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.util.LocationFetchResult
import com.pelbevan.wrkmode.util.LocationHelper
import com.pelbevan.wrkmode.util.NotificationHelper

internal suspend fun performStrictPunch(
    context: Context,
    isCheckIn: Boolean,
    repository: HrRepository,
    loadDashboard: () -> Unit,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    locationStatusText: MutableState<String?>,
    isPunching: MutableState<Boolean>,
    activePunchNotification: MutableState<PunchNotification?>,
    dashboardData: MutableState<DashboardData?>,
    showGpsDisabledDialog: MutableState<Boolean>,
    locationErrorDialogMessage: MutableState<String?>
) {
    val locRes = LocationHelper.getStrictLocation(context)
    when (locRes) {
        is LocationFetchResult.Success -> {
            // This text covers only the network call; it is cleared as soon as the repository
            // returns, before the result is inspected.
            locationStatusText.value = "Submitting attendance with GPS coordinates..."
            val result: Result<PunchResult> = if (isCheckIn) {
                repository.punchIn(locRes.latitude, locRes.longitude, null)
            } else {
                repository.punchOut(locRes.latitude, locRes.longitude)
            }
            // The busy state is reset before fold, so it clears whether the submission succeeded
            // or failed.
            isPunching.value = false
            locationStatusText.value = null
            result.fold(
                onSuccess = { punchResult ->
                    val notif = punchResult.notification
                    if (notif != null) {
                        // The server-supplied notification is kept for the screen, and its fields
                        // feed the system notification. Only this path passes a time and a status
                        // description.
                        activePunchNotification.value = notif
                        NotificationHelper.showAttendanceNotification(
                            context,
                            title = notif.title,
                            message = notif.message,
                            isLate = notif.isLate,
                            isCheckIn = isCheckIn,
                            timeFormatted = notif.time,
                            statusDesc = notif.status
                        )
                    } else {
                        // With no server notification, the same fixed message goes to both a
                        // system notification and a short toast, with isLate fixed at false.
                        val successMsg = if (isCheckIn) "Clocked In successfully with GPS coordinates!" else "Clocked Out successfully with GPS coordinates!"
                        NotificationHelper.showAttendanceNotification(
                            context,
                            title = if (isCheckIn) "Attendance Check-In Confirmed" else "Attendance Check-Out Confirmed",
                            message = successMsg,
                            isLate = false,
                            isCheckIn = isCheckIn
                        )
                        Toast.makeText(context, successMsg, Toast.LENGTH_SHORT).show()
                    }
                    if (isCheckIn) {
                        // Blank or missing shift values fall back to defaults. For example, a
                        // shift whose endTime is "" schedules the reminder for "18:00" under
                        // "General Shift".
                        val endTime = dashboardData.value?.shift?.endTime?.takeIf { it.isNotBlank() } ?: "18:00"
                        val shiftName = dashboardData.value?.shift?.name?.takeIf { it.isNotBlank() } ?: "General Shift"
                        NotificationHelper.scheduleCheckoutReminder(context, endTime, shiftName)
                    } else {
                        // Check-out removes any reminder left pending by an earlier check-in.
                        NotificationHelper.cancelCheckoutReminder(context)
                    }
                    loadDashboard()
                },
                onFailure = { error ->
                    Toast.makeText(context, error.message ?: "Attendance submission failed", Toast.LENGTH_LONG).show()
                }
            )
        }
        is LocationFetchResult.PermissionMissing -> {
            isPunching.value = false
            locationStatusText.value = null
            // The launch requests both fine and coarse location. The punch is not retried within
            // this call.
            locationPermissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
        is LocationFetchResult.GpsDisabled -> {
            isPunching.value = false
            locationStatusText.value = null
            // The dialog flag is only set to true here; the GPS message itself comes from wherever
            // the flag is observed.
            showGpsDisabledDialog.value = true
        }
        is LocationFetchResult.MockLocationBlocked -> {
            isPunching.value = false
            locationStatusText.value = null
            // A detected mock location blocks the punch with a fixed explanatory message.
            locationErrorDialogMessage.value = "Mock Location / Fake GPS Detected!\n\nUsing mock location or location spoofing apps to record attendance is strictly prohibited. Please disable mock locations in your device settings."
        }
        is LocationFetchResult.Failure -> {
            isPunching.value = false
            locationStatusText.value = null
            // The helper's failure reason is shown to the user unchanged.
            locationErrorDialogMessage.value = locRes.reason
        }
    }
}
