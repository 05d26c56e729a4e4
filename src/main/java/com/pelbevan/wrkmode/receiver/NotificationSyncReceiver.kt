/*
 * Turns the server's dashboard and notification feed into local notifications on a repeating
 * background cycle. Each broadcast reads the session token and builds a repository, then works in
 * two stages on an IO coroutine. The first stage raises dashboard alerts: a new notice, a checkout
 * reminder, a geofence arrival or late arrival, and a staff attendance digest. The second stage
 * posts backend notifications that are not in a locally stored set of seen IDs. Alerts that should
 * appear once a day are kept to one by storing today's date string through NotificationHelper
 * after they are shown, and the notice ID from the first stage stops the second from posting that
 * notice again.
 */
package com.pelbevan.wrkmode.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelbevan.wrkmode.data.api.ApiClient
import com.pelbevan.wrkmode.data.local.SessionManager
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.util.LocationFetchResult
import com.pelbevan.wrkmode.util.LocationHelper
import com.pelbevan.wrkmode.util.NotificationHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds no state between broadcasts; everything that must persist from one run to the next lives
 * in SessionManager and NotificationHelper.
 */
class NotificationSyncReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // goAsync keeps the broadcast alive after onReceive returns, so the coroutine can do
        // network and location work; the matching finish() is in the finally block and must be
        // reached on every path.
        val pendingResult = goAsync()
        // The application context is used so the coroutine does not hold the receiver's own
        // context after the broadcast ends.
        val appContext = context.applicationContext
        
        // A new scope is created for each broadcast, on the IO dispatcher because the work is
        // network, location and storage access.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            try {
                val sessionManager = SessionManager(appContext)
                val token = sessionManager.getToken()
                // With no login there is nothing to sync; return@launch still passes through
                // finally, so the next alarm is scheduled and the broadcast is finished.
                if (token.isNullOrBlank()) return@launch
                
                val apiClient = ApiClient.getInstance(appContext)
                val repository = HrRepository(apiClient, sessionManager)
                
                // Set in step A when the dashboard reports an unread notice, then read in step B
                // to keep that notice out of the general feed.
                var activeNoticeId: Int? = null

                // -----------------------------------------------------------------------
                // STEP A: DASHBOARD ALERTS
                // -----------------------------------------------------------------------
                val dashboardResult = repository.getDashboard()
                if (dashboardResult.isSuccess) {
                    val dData = dashboardResult.getOrNull()

                    // 1. Unread Notice Alert
                    dData?.unreadNotice?.let { notice ->
                        activeNoticeId = notice.id
                        // The ID is stored before the notification is shown, so fetching the same
                        // notice every run stays silent and only a different ID posts again.
                        val lastNotifiedNoticeId = NotificationHelper.getLastNotifiedNoticeId(appContext)
                        if (lastNotifiedNoticeId != notice.id) {
                            NotificationHelper.setLastNotifiedNoticeId(appContext, notice.id)
                            NotificationHelper.showNoticeNotification(
                                appContext,
                                notice.id,
                                notice.title,
                                notice.message,
                                notice.author,
                                notice.type
                            )
                        }
                    }

                    // This calendar is read once in this zone and reused for the weekday, the
                    // checkout window and the digest hour.
                    val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
                    val isSunday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                    val isSaturday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                    val shiftStartTime = dData?.shift?.startTime?.takeIf { it.isNotBlank() } ?: "10:30"
                    // effectiveEndTime is preferred over endTime, blank values count as missing,
                    // and "18:00" is the last fallback.
                    var shiftEndTime = dData?.shift?.effectiveEndTime?.takeIf { it.isNotBlank() } ?: dData?.shift?.endTime?.takeIf { it.isNotBlank() } ?: "18:00"
                    // Normalize Saturday shift end time to half-day
                    if (isSaturday && (shiftEndTime.startsWith("18:30") || shiftEndTime.startsWith("18:00"))) {
                        // For example, a Saturday end of "18:30:00" becomes "14:00:00", while
                        // "17:00" stays as it is; the prefix match accepts both HH:mm and HH:mm:ss
                        // forms.
                        shiftEndTime = "14:00:00"
                    }
                    val shiftName = dData?.shift?.name?.takeIf { it.isNotBlank() } ?: "General Shift"
                    // The fallback formats the device date in the device's default time zone, not
                    // the zone used for cal.
                    val todayDateStr = dData?.todayDate ?: SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())
                    val attendance = dData?.todayAttendance

                    // 2. Sunday Off Check
                    if (isSunday) {
                        // On Sunday any scheduled checkout reminder is removed, whatever the
                        // attendance state.
                        NotificationHelper.cancelCheckoutReminder(appContext)
                    } else {
                        // 3. Checkout Reminder Scheduling
                        if (attendance?.hasPunchedIn == true && attendance.hasPunchedOut == false) {
                            // While punched in but not out, the reminder is scheduled again on
                            // every run.
                            NotificationHelper.scheduleCheckoutReminder(appContext, shiftEndTime, shiftName)
                            
                            // Proactive check: if we are past the checkout time, trigger immediately if not notified today
                            val lastCheckoutDate = NotificationHelper.getLastCheckoutDate(appContext)
                            // The immediate reminder is shown at most once per date, keyed by the
                            // stored date string.
                            if (lastCheckoutDate != todayDateStr) {
                                val endParts = shiftEndTime.split(":")
                                if (endParts.size >= 2) {
                                    // Hour and minute parts that cannot be parsed fall back to 18
                                    // and 0.
                                    val endH = endParts[0].trim().toIntOrNull() ?: 18
                                    val endM = endParts[1].trim().toIntOrNull() ?: 0
                                    val nowH = cal.get(Calendar.HOUR_OF_DAY)
                                    val nowM = cal.get(Calendar.MINUTE)
                                    val nowTotalMin = nowH * 60 + nowM
                                    val endTotalMin = endH * 60 + endM
                                    
                                    // An end time of 18:00 gives 1080..1320, so the reminder fires
                                    // from 18:00 through 22:00; the Saturday value 14:00 gives
                                    // 840..1080. Both bounds are minutes within the same calendar
                                    // day.
                                    if (nowTotalMin in endTotalMin..(endTotalMin + 240)) {
                                        NotificationHelper.showCheckoutReminderNotification(appContext, shiftEndTime, shiftName)
                                        NotificationHelper.setLastCheckoutDate(appContext, todayDateStr)
                                    }
                                }
                            }
                        } else if (attendance?.hasPunchedOut == true) {
                            // If attendance is null, neither branch runs and any existing reminder
                            // is left as it is.
                            NotificationHelper.cancelCheckoutReminder(appContext)
                        }
                    }

                    // 4. Check-in / Geofence / Late Alert
                    if (attendance?.hasPunchedIn == true) {
                        // Once the user has punched in, any late-arrival notification is removed.
                        NotificationHelper.cancelLateArrivalNotification(appContext)
                    } else {
                        // Background Geofence checking
                        var isInsideGeofence = false
                        // Without permission, without GPS, or without a successful fix,
                        // isInsideGeofence stays false and the code goes on to the late-arrival
                        // check.
                        if (LocationHelper.hasLocationPermission(appContext) && LocationHelper.isGpsEnabled(appContext)) {
                            val locRes = LocationHelper.getStrictLocation(appContext)
                            if (locRes is LocationFetchResult.Success) {
                                // The office point and radius come from the dashboard, with fixed
                                // values when they are absent.
                                val targetLat = dData?.officeLocation?.latitude ?: 25.1191
                                val targetLng = dData?.officeLocation?.longitude ?: 75.8198
                                val targetRad = dData?.officeLocation?.radiusMeters ?: 300.0f
                                val distance = LocationHelper.calculateDistanceMeters(locRes.latitude, locRes.longitude, targetLat, targetLng)
                                // The distance in meters is compared inclusively with the radius.
                                if (distance <= targetRad) {
                                    isInsideGeofence = true
                                }
                            }
                        }

                        if (isInsideGeofence) {
                            // Trigger Geofence arrival alert if we haven't triggered today yet
                            val lastGeofenceDate = NotificationHelper.getLastGeofenceDate(appContext)
                            // The arrival alert fires once per date, even if the user stays inside
                            // across many runs.
                            if (lastGeofenceDate != todayDateStr) {
                                NotificationHelper.showGeofenceArrivalNotification(appContext)
                                NotificationHelper.setLastGeofenceDate(appContext, todayDateStr)
                            }
                        } else {
                            // Check Late Arrival thresholds against the current time
                            val nowCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
                            val isSundayNow = nowCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                            // Sunday suppresses the late alert and clears one that is already
                            // showing.
                            if (!isSundayNow) {
                                val lastLateDate = NotificationHelper.getLastLateAlertDate(appContext)
                                if (lastLateDate != todayDateStr) {
                                    val startParts = shiftStartTime.split(":")
                                    if (startParts.size >= 2) {
                                        // Unparsable start parts fall back to 10 and 30.
                                        val startH = startParts[0].trim().toIntOrNull() ?: 10
                                        val startM = startParts[1].trim().toIntOrNull() ?: 30
                                        val nowH = nowCal.get(Calendar.HOUR_OF_DAY)
                                        val nowM = nowCal.get(Calendar.MINUTE)
                                        val nowTotalMin = nowH * 60 + nowM
                                        val startTotalMin = startH * 60 + startM
                                        val lateThreshold = startTotalMin + 5
                                        
                                        // A start of 10:30 gives 630, so the alert window runs
                                        // from 635 (10:35) through 930 (15:30).
                                        if (nowTotalMin in lateThreshold..(startTotalMin + 300)) {
                                            NotificationHelper.showLateArrivalNotification(appContext, shiftStartTime, shiftName)
                                            NotificationHelper.setLastLateAlertDate(appContext, todayDateStr)
                                        }
                                    }
                                }
                            } else {
                                NotificationHelper.cancelLateArrivalNotification(appContext)
                            }
                        }
                    }

                    // 5. Morning Company Absentee/Attendance Summary
                    val currentRole = dData?.user?.role ?: sessionManager.getUser()?.role
                    // Role matching ignores case; a null role compares false, so no digest is
                    // shown.
                    val isAdminOrHr = currentRole.equals("hr", true) || currentRole.equals("admin", true)
                    val nowHour = cal.get(Calendar.HOUR_OF_DAY)
                    // The digest is considered only from 11:00 onward in the calendar's zone.
                    if (isAdminOrHr && nowHour >= 11) {
                        val lastMorningDate = NotificationHelper.getLastMorningDigestDate(appContext)
                        if (lastMorningDate != todayDateStr) {
                            dData?.companyAttendanceDigest?.let { dig ->
                                if (dig.totalActive > 0 || dig.present > 0 || dig.onLeave > 0) {
                                    NotificationHelper.showMorningAttendanceDigest(appContext, dig.present, dig.late, dig.onLeave)
                                    NotificationHelper.setLastMorningDigestDate(appContext, todayDateStr)
                                }
                            }
                        }
                    }
                }

                // -----------------------------------------------------------------------
                // STEP B: SYNC BACKEND NOTIFICATIONS
                // -----------------------------------------------------------------------
                val notifResult = repository.getNotifications(10)
                // This stage runs even when the dashboard call failed; activeNoticeId is then null
                // and the last notified notice ID is used instead.
                if (notifResult.isSuccess) {
                    val notifData = notifResult.getOrNull()
                    // Null response data is treated as an empty feed.
                    val items = notifData?.notifications ?: emptyList()
                    
                    val seenIds = NotificationHelper.getSeenNotificationIds(appContext)
                    val currentUser = sessionManager.getUser()
                    val isAdminOrHr = currentUser?.role.equals("hr", true) || currentUser?.role.equals("admin", true)
                    
                    // On the first run with an empty store, the current IDs are saved without
                    // posting, so the existing backlog stays silent. If the feed is also empty,
                    // the store stays empty and this check repeats on the next run.
                    if (seenIds.isEmpty() && items.isNotEmpty()) {
                        // First load: silent save
                        NotificationHelper.saveSeenNotificationIds(appContext, items.map { it.id }.toSet())
                        return@launch
                    }
                    
                    // We have notice notification managed elsewhere. Let's not duplicate notice banner.
                    val noticeIdCaptured = activeNoticeId ?: NotificationHelper.getLastNotifiedNoticeId(appContext)
                    
                    // Identify brand new notifications
                    val newItems = items.filter { item ->
                        !seenIds.contains(item.id) && !item.isRead && item.id != noticeIdCaptured && !item.relatedEntity.equals("notice", true)
                    }
                    
                    // Only items that are unseen, unread, not the captured notice ID and not
                    // related to a notice (ignoring case) reach this loop, and each one gets its
                    // own notification.
                    for (item in newItems) {
                        NotificationHelper.showGeneralNotification(
                            appContext,
                            item.id,
                            item.title,
                            item.message,
                            item.type,
                            isAdminOrHr
                        )
                    }
                    
                    // Save updated seen IDs
                    if (newItems.isNotEmpty()) {
                        // All fetched IDs are added, including items that were filtered out. The
                        // store is written only when at least one item was posted.
                        val updatedSeen = seenIds.union(items.map { it.id })
                        NotificationHelper.saveSeenNotificationIds(appContext, updatedSeen)
                    }
                }
            } catch (e: Exception) {
                // Any exception in either stage ends the run at that point and is only printed.
                e.printStackTrace()
            } finally {
                // Schedule the next sync after 15 minutes
                NotificationHelper.scheduleNextSyncAlarm(appContext, 15)
                // Reached on every path, including the early returns, so the 15-minute chain goes
                // on after a logout or an error; finish() then releases the goAsync hold.
                pendingResult.finish()
            }
        }
    }
}
