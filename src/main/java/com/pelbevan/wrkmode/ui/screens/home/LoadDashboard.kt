/*
 * Fetches the dashboard and writes the result into Compose state holders, then uses it to drive
 * local notifications. On success it stores the data, schedules or cancels the check-out reminder
 * from today's attendance and the shift end time, and posts the unread notice unless its id was
 * already notified. On failure it sets an error message instead. The unread-notification count and
 * the battery-optimization prompt flag are updated afterward, whatever the dashboard outcome.
 */
package com.pelbevan.wrkmode.ui.screens.home

import com.pelbevan.wrkmode.data.model.DashboardData
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.util.NotificationHelper

internal suspend fun loadDashboard(
    repository: HrRepository,
    context: android.content.Context,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    dashboardData: androidx.compose.runtime.MutableState<DashboardData?>,
    notifiedNoticeId: androidx.compose.runtime.MutableState<Int?>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    unreadNotifsCount: androidx.compose.runtime.MutableIntState,
    showBackgroundOptModal: androidx.compose.runtime.MutableState<Boolean>
) {
    val result = repository.getDashboard()
    // Loading ends as soon as the dashboard call returns, whether it succeeded or failed, so the
    // notifications fetch below is not covered by this flag.
    isLoading.value = false
    if (result.isSuccess) {
        val dData = result.getOrNull()
        dashboardData.value = dData

        // The calendar uses the Asia/Kolkata zone, so the weekday checks follow that zone's date
        // rather than the device's.
        val cal = java.util.Calendar.getInstance(
            java.util.TimeZone.getTimeZone("Asia/Kolkata")
        )
        val isSunday   = cal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY
        val isSaturday = cal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY

        // Resolve shift end time (prefer effective end time, then end time, then 18:00)
        val rawEndTime = dData?.shift?.effectiveEndTime?.takeIf { it.isNotBlank() }
            ?: dData?.shift?.endTime?.takeIf { it.isNotBlank() }
            ?: "18:00"

        // Saturday: an end time starting with 18:30 or 18:00 becomes 14:00:00
        val effectiveEndTime = if (isSaturday && (rawEndTime.startsWith("18:30") || rawEndTime.startsWith("18:00"))) "14:00:00" else rawEndTime

        if (isSunday) {
            // Sunday — no check-out alarm, but always cancel leftover alarms
            NotificationHelper.cancelCheckoutReminder(context)
        } else {
            val todayAttendance = dData?.todayAttendance
            val hasPunchedIn = todayAttendance?.hasPunchedIn == true
            val hasPunchedOut = todayAttendance?.hasPunchedOut == true

            if (hasPunchedIn && !hasPunchedOut) {
                // Employee punched in but hasn't punched out yet -> Schedule check-out reminder
                val shiftName = dData?.shift?.name?.takeIf { it.isNotBlank() } ?: "General Shift"
                // On a Saturday a shift ending at 18:30:00 is scheduled for 14:00:00, while an end
                // time of 17:30 is passed on unchanged.
                NotificationHelper.scheduleCheckoutReminder(context, effectiveEndTime, shiftName)
            } else if (hasPunchedOut) {
                // Employee already punched out -> Silence alarm
                NotificationHelper.cancelCheckoutReminder(context)
            }
            // If they haven't punched in yet, nothing is changed
        }

        val unreadNotice = dData?.unreadNotice
        val lastPersistedId = NotificationHelper.getLastNotifiedNoticeId(context)
        // The notice is posted only when its id differs from both the in-memory id and the
        // persisted id, so a repeated load that returns the same notice 7 posts nothing.
        if (unreadNotice != null && notifiedNoticeId.value != unreadNotice.id && lastPersistedId != unreadNotice.id) {
            notifiedNoticeId.value = unreadNotice.id
            NotificationHelper.setLastNotifiedNoticeId(context, unreadNotice.id)
            NotificationHelper.showNoticeNotification(
                context = context,
                noticeId = unreadNotice.id,
                title = unreadNotice.title,
                message = unreadNotice.message,
                author = unreadNotice.author,
                type = unreadNotice.type
            )
        }
    } else {
        // Falls back to a fixed message when the failure carries no exception message.
        errorMessage.value = result.exceptionOrNull()?.message ?: "Failed to load dashboard."
    }

    val notifsResult = repository.getNotifications()
    if (notifsResult.isSuccess) {
        // A failed fetch keeps the previous count, while a success with null data resets it to 0.
        unreadNotifsCount.intValue = notifsResult.getOrNull()?.unreadCount ?: 0
    }

    // This flag is only ever set to true here and is never cleared.
    if (!NotificationHelper.isBatteryOptimizationIgnored(context)) {
        showBackgroundOptModal.value = true
    }
}
