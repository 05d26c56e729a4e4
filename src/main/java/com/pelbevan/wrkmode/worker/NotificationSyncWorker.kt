/*
 * Runs as a background WorkManager job that polls the HR backend while a session token exists and
 * turns server state into local notifications and alarms. It loads dashboard data once and reuses
 * it, in order, to announce a newly unread notice, schedule or cancel the checkout reminder, raise
 * a once-per-day geofence arrival alert, and show a once-per-day attendance digest to hr or admin
 * roles. It then compares the latest notifications against persisted seen IDs. The dedup state
 * (last notice id, last geofence and digest dates, seen IDs) is read and written through
 * NotificationHelper, so repeated runs do not re-alert, and every successful path re-arms the
 * 30-minute sync alarm.
 */
package com.pelbevan.wrkmode.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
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

class NotificationSyncWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            // 1. Obtain persistent session state from SessionManager
            val sessionManager = SessionManager(appContext)
            val token = sessionManager.getToken()
            // Without a token no authenticated call can be made, so the run still re-arms the
            // alarm for the next check and reports success, which stops WorkManager from retrying.
            if (token.isNullOrBlank()) {
                NotificationHelper.scheduleNextSyncAlarm(appContext, 30)
                return Result.success()
            }

            // 2. Fetch dashboard info to resolve unread custom notice
            val apiClient = ApiClient.getInstance(appContext)
            val hrRepository = HrRepository(apiClient, sessionManager)
            
            var dData: com.pelbevan.wrkmode.data.model.DashboardData? = null
            
            // First, fetch dashboard info to resolve custom notice and schedule dynamic checkout alarm
            val dashboardResult = hrRepository.getDashboard()
            // Set inside the lambda below and used later to keep this same notice out of the
            // general list, so it is not announced twice.
            var unreadNoticeId: Int? = null
            if (dashboardResult.isSuccess) {
                dData = dashboardResult.getOrNull()
                dData?.unreadNotice?.let { notice ->
                    unreadNoticeId = notice.id
                    val lastNotifiedNoticeId = NotificationHelper.getLastNotifiedNoticeId(appContext)
                    
                    // If this is a NEW notice that hasn't been notified yet in background, notify it
                    if (lastNotifiedNoticeId != notice.id) {
                        // The id is stored before showing, so if showing throws and the job
                        // retries, the same notice is not shown again.
                        NotificationHelper.setLastNotifiedNoticeId(appContext, notice.id)
                        NotificationHelper.showNoticeNotification(
                            context = appContext,
                            noticeId = notice.id,
                            title = notice.title,
                            message = notice.message,
                            author = notice.author,
                            type = notice.type
                        )
                    }
                }
                
                // 3. Dynamically schedule checkout reminder if user forgot to punch out!
                val ist = TimeZone.getTimeZone("Asia/Kolkata")
                // This calendar drives both the weekday checks here and the digest hour in step 5,
                // so both follow this zone rather than the device zone.
                val calendar = Calendar.getInstance(ist)
                val isSunday = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                val isSaturday = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                
                // Takes effectiveEndTime first, then endTime, skipping blank values, and falls
                // back to "18:00".
                var endTime = dData?.shift?.effectiveEndTime?.takeIf { it.isNotBlank() }
                    ?: dData?.shift?.endTime?.takeIf { it.isNotBlank() }
                    ?: "18:00"
                    
                // Saturday override: an end time of "18:30:00" or "18:00" becomes "14:00:00",
                // while "17:00" is kept. startsWith matches values with or without seconds.
                if (isSaturday && (endTime.startsWith("18:30") || endTime.startsWith("18:00"))) {
                    endTime = "14:00:00"
                }

                // Sunday always cancels. Punched in but not out schedules the reminder, and
                // punched out cancels it. With no punch-in or no attendance data, any existing
                // reminder is left as it is.
                if (isSunday) {
                    NotificationHelper.cancelCheckoutReminder(appContext)
                } else if (dData?.todayAttendance != null && dData.todayAttendance.hasPunchedIn && !dData.todayAttendance.hasPunchedOut) {
                    val shiftName = dData.shift?.name?.takeIf { it.isNotBlank() } ?: "General Shift"
                    NotificationHelper.scheduleCheckoutReminder(
                        context = appContext,
                        shiftEndTime = endTime,
                        shiftName = shiftName
                    )
                } else if (dData?.todayAttendance != null && dData.todayAttendance.hasPunchedOut) {
                    NotificationHelper.cancelCheckoutReminder(appContext)
                }
                
                // 4. Mobile Anywhere Smart Geofence Arrival Notification
                val serverDate = dData?.todayDate ?: SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())
                val hasPunchedInToday = dData?.todayAttendance != null && dData.todayAttendance.hasPunchedIn
                
                // Checked at most once per serverDate. When the dashboard has no todayDate,
                // serverDate falls back to today's date on the device clock, formatted yyyy-MM-dd.
                if (!hasPunchedInToday) {
                    val lastGeofenceDate = NotificationHelper.getLastGeofenceDate(appContext)
                    if (lastGeofenceDate != serverDate) {
                        if (LocationHelper.hasLocationPermission(appContext) && LocationHelper.isGpsEnabled(appContext)) {
                            // A location is requested only when permission is granted and GPS is
                            // on, and any result other than Success skips the check silently.
                            val locRes = LocationHelper.getStrictLocation(appContext)
                            if (locRes is LocationFetchResult.Success) {
                                // Fallback office coordinates and a 300 m radius are used when the
                                // dashboard gives no officeLocation.
                                val offLat = dData?.officeLocation?.latitude ?: 25.1191
                                val offLng = dData?.officeLocation?.longitude ?: 75.8198
                                val offRadius = dData?.officeLocation?.radiusMeters ?: 300f
                                
                                val dist = LocationHelper.calculateDistanceMeters(
                                    locRes.latitude, locRes.longitude, offLat, offLng
                                )
                                // The comparison is inclusive, so a distance of exactly 300.0
                                // against a radius of 300 counts as inside. The date is saved only
                                // after notifying, so while the user stays outside, later runs
                                // that day keep checking.
                                if (dist <= offRadius) {
                                    // User is inside the geofence radius but has NOT punched in! Notify!
                                    NotificationHelper.showGeofenceArrivalNotification(appContext)
                                    NotificationHelper.setLastGeofenceDate(appContext, serverDate)
                                }
                            }
                        }
                    }
                }

                // 5. Real-time Morning Attendance Digest for HR Professionals
                val currentUserRole = dData?.user?.role ?: sessionManager.getUser()?.role
                // The role comes from the dashboard, else from the cached session user. A null
                // role makes both equals checks false.
                val isHrOrAdmin = currentUserRole.equals("hr", ignoreCase = true) || currentUserRole.equals("admin", ignoreCase = true)
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                
                // The hour comes from the zoned calendar: at 10:59 the digest is skipped, and from
                // 11:00 on it is eligible once per serverDate.
                if (isHrOrAdmin && currentHour >= 11) {
                    val lastDigestDate = NotificationHelper.getLastMorningDigestDate(appContext)
                    if (lastDigestDate != serverDate) {
                        val digest = dData?.companyAttendanceDigest
                        // The digest shows only if totalActive, present or onLeave is positive, so
                        // a count of late alone does not trigger it. The date is saved only when
                        // the digest is shown, so an all-zero digest is checked again on later
                        // runs.
                        if (digest != null && (digest.totalActive > 0 || digest.present > 0 || digest.onLeave > 0)) {
                            NotificationHelper.showMorningAttendanceDigest(
                                context = appContext,
                                present = digest.present,
                                late = digest.late,
                                onLeave = digest.onLeave
                            )
                            NotificationHelper.setLastMorningDigestDate(appContext, serverDate)
                        }
                    }
                }
            }

            // 6. Fetch latest notifications list
            val notifResult = hrRepository.getNotifications(limit = 10)
            // This step runs even when the dashboard call failed. In that case unreadNoticeId
            // stays null.
            if (notifResult.isSuccess) {
                val notifData = notifResult.getOrNull()
                val notifications = notifData?.notifications ?: emptyList()

                val seenIds = NotificationHelper.getSeenNotificationIds(appContext)
                val user = sessionManager.getUser()
                val isHr = user?.role.equals("hr", ignoreCase = true) || user?.role.equals("admin", ignoreCase = true)

                // First run (no state saved yet): store current IDs to seenSet WITHOUT showing old items
                if (seenIds.isEmpty() && notifications.isNotEmpty()) {
                    NotificationHelper.saveSeenNotificationIds(appContext, notifications.map { it.id }.toSet())
                    NotificationHelper.scheduleNextSyncAlarm(appContext, 30)
                    return Result.success()
                }

                // Compare and trigger notifications
                val activeUnreadNoticeId = unreadNoticeId ?: NotificationHelper.getLastNotifiedNoticeId(appContext)
                
                // Keeps only items that are unseen, unread, not the active notice, and not linked
                // to a notice entity, since notices are shown by step 2.
                val newItems = notifications.filter { item ->
                    !seenIds.contains(item.id) && 
                    !item.isRead && // do not notify already read items
                    item.id != activeUnreadNoticeId &&
                    !item.relatedEntity.equals("notice", ignoreCase = true)
                }

                for (item in newItems) {
                    NotificationHelper.showGeneralNotification(
                        context = appContext,
                        notifId = item.id,
                        title = item.title,
                        message = item.message,
                        type = item.type,
                        isHrUser = isHr
                    )
                }

                // Update and persist seen IDs
                if (newItems.isNotEmpty()) {
                    // Adds every fetched id, including read and notice items, so they are never
                    // reconsidered. The set is saved only when something was shown; otherwise it
                    // is left unchanged.
                    val updatedSet = seenIds.plus(notifications.map { it.id })
                    NotificationHelper.saveSeenNotificationIds(appContext, updatedSet)
                }
            }

            // 7. Re-schedule next sync alarm in 30 minutes
            NotificationHelper.scheduleNextSyncAlarm(appContext, 30)

            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // On this path the 30-minute alarm is not re-armed, and WorkManager re-runs the job
            // according to its backoff policy.
            Result.retry()
        }
    }
}
