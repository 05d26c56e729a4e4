/*
 * Runs as a foreground service that, while a non-blank session token is stored, polls the HR
 * backend every 15 seconds and turns the results into local notifications. onCreate posts the
 * persistent notification and promotes the service. onStartCommand starts one coroutine loop on
 * the IO dispatcher, guarded by isRunning, and the loop calls performBackgroundSync each round. A
 * round reads the dashboard for notices, checkout and late-arrival reminders, office arrival and
 * an HR digest, then reads the notification feed. Repeat alerts are held back by dates, ids and
 * timestamps kept through NotificationHelper, plus the in-memory wasInsideGeofence flag.
 */
package com.pelbevan.wrkmode.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.pelbevan.wrkmode.MainActivity
import com.pelbevan.wrkmode.R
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

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WrkmodeBackgroundSyncService : Service() {

    /**
     * Parent job of every coroutine launched in serviceScope; cancelling it in onDestroy stops the
     * sync loop at its next suspension point, such as the delay between rounds.
     */
    private val serviceJob: CompletableJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    /**
     * Set on the first onStartCommand so that repeated start requests, which reach the same
     * running instance, do not launch a second loop; cleared again in onDestroy.
     */
    private var isRunning = false
    /**
     * Kept only in memory, so a new instance starts as "outside" and its first in-radius reading
     * counts as a fresh arrival; reset to false once the user has punched in.
     */
    private var wasInsideGeofence: Boolean = false

    companion object {
        const val NOTIFICATION_ID_FOREGROUND = 8802

        /**
         * From O onward a start must go through startForegroundService, which obliges onCreate to
         * call startForeground; any exception from the start call is printed and swallowed, so
         * callers never see a failure.
         */
        fun start(context: Context) {
            try {
                val intent = Intent(context, WrkmodeBackgroundSyncService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * stopService leads to onDestroy, which cancels the loop and then asks NotificationHelper
         * to schedule the next sync alarm.
         */
        fun stop(context: Context) {
            try {
                val intent = Intent(context, WrkmodeBackgroundSyncService::class.java)
                context.stopService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Started-only service: returning null refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.createNotificationChannels(this)
        
        // Setup foreground persistent notification
        val notification = buildForegroundNotification()
        // Because this runs in onCreate, startForeground is called soon after
        // startForegroundService, as the platform requires. Q and later pass the location type,
        // and UPSIDE_DOWN_CAKE and later add data sync; there the location type is passed only
        // while location is granted, since those versions refuse it otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Example: on UPSIDE_DOWN_CAKE without location permission this is 0 or DATA_SYNC, so
            // only the data-sync type is declared; with permission both bits are set.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                (if (LocationHelper.hasLocationPermission(this)) android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0) or
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else {
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            }
            startForeground(NOTIFICATION_ID_FOREGROUND, notification, type)
        } else {
            startForeground(NOTIFICATION_ID_FOREGROUND, notification)
        }
    }

    /**
     * The intent is ignored. START_STICKY asks the system to recreate the service after killing
     * it; the new instance has isRunning false, so its onStartCommand launches the loop again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!isRunning) {
            isRunning = true
            startContinuousSyncLoop()
        }
        return START_STICKY
    }

    /**
     * Tapping the notification opens MainActivity in a fresh task because of CLEAR_TASK;
     * FLAG_IMMUTABLE satisfies the explicit-mutability rule that newer Android versions enforce
     * for PendingIntents.
     */
    private fun buildForegroundNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            8001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, NotificationHelper.CHANNEL_SERVICE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Wrkmode HR Active")
            .setContentText("Real-time notifications & attendance monitoring")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .build()
    }

    /**
     * A failed round is printed and the loop moves on. The 15 second delay is counted from the end
     * of each round, so rounds never overlap, and the real period grows with slow network calls.
     */
    private fun startContinuousSyncLoop() {
        serviceScope.launch {
            while (isActive) {
                try {
                    performBackgroundSync()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Sync frequency inside foreground service: every 15 seconds
                delay(15000L)
            }
        }
    }

    /**
     * Runs one polling round and returns early without a token. Steps 1 to 4 run only when the
     * dashboard call succeeds, while the feed step runs whatever the dashboard result.
     */
    private suspend fun performBackgroundSync() {
        val sessionManager = SessionManager(applicationContext)
        val token = sessionManager.getToken()
        if (token.isNullOrBlank()) {
            // Not logged in
            return
        }

        val apiClient = ApiClient.getInstance(applicationContext)
        val repository = HrRepository(apiClient, sessionManager)

        // Carries the dashboard's unread notice id to the feed step so that notice is not shown
        // twice; it stays null when the dashboard fails or has no notice, and the feed step then
        // falls back to the stored id.
        var newNoticeActiveId: Int? = null

        // 1. Polling for Dashboard summary (to sync notice and shift information)
        val dashResult = repository.getDashboard()
        if (dashResult.isSuccess) {
            val dash = dashResult.getOrNull()
            
            // Check for active notice from dashboard
            val unreadNotice = dash?.unreadNotice
            if (unreadNotice != null) {
                newNoticeActiveId = unreadNotice.id
                val lastNotifiedId = NotificationHelper.getLastNotifiedNoticeId(applicationContext)
                // Only the last shown id is stored, and it is stored before showing. Example: once
                // notice 5 is shown, later rounds returning 5 do nothing; notice 6 is shown and
                // replaces it.
                if (lastNotifiedId != unreadNotice.id) {
                    NotificationHelper.setLastNotifiedNoticeId(applicationContext, unreadNotice.id)
                    NotificationHelper.showNoticeNotification(
                        applicationContext,
                        unreadNotice.id,
                        unreadNotice.title,
                        unreadNotice.message,
                        unreadNotice.author,
                        unreadNotice.type
                    )
                }
            }

            // 2. Real-time Checkout Reminder Tracking
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
            // Weekday and hour/minute checks use the Asia/Kolkata zone rather than the device's
            // zone.
            val isSunday = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
            val isSaturday = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
            
            // This string keys every once-per-day record below (checkout backup, arrival, late
            // alert, digest). The server's todayDate is preferred; the fallback formats the device
            // clock in its default zone.
            val currentDateStr = dash?.todayDate ?: SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())
            // Blank values count as missing, so the chain goes effectiveEndTime, then endTime,
            // then "18:00".
            val rawShiftEndTime = dash?.shift?.effectiveEndTime?.takeIf { it.isNotBlank() }
                ?: dash?.shift?.endTime?.takeIf { it.isNotBlank() } ?: "18:00"
            
            // Saturday override: "18:30:00" or "18:00" becomes "14:00:00", while "17:00" or any
            // weekday value passes through unchanged.
            val shiftEndTime = if (isSaturday && (rawShiftEndTime.startsWith("18:30") || rawShiftEndTime.startsWith("18:00"))) {
                "14:00:00"
            } else {
                rawShiftEndTime
            }
            
            val shiftName = dash?.shift?.name?.takeIf { it.isNotBlank() } ?: "General Shift"

            // Sunday cancels the reminder; punched in but not out schedules it and may fire a
            // backup; punched out cancels it. With no attendance record, or not yet punched in,
            // the reminder state is left alone.
            val todayAtt = dash?.todayAttendance
            if (isSunday) {
                NotificationHelper.cancelCheckoutReminder(applicationContext)
            } else if (todayAtt != null && todayAtt.hasPunchedIn && !todayAtt.hasPunchedOut) {
                // Schedule the checkout reminder
                NotificationHelper.scheduleCheckoutReminder(applicationContext, shiftEndTime, shiftName)

                // Fire immediate backup notification inside the foreground service if shift has ended
                // and we haven't fired the backup notification for this date yet
                val lastCheckoutDate = NotificationHelper.getLastCheckoutDate(applicationContext)
                // The date is stored only after the backup fires, so each date gets at most one
                // backup, and rounds before the window keep retrying.
                if (lastCheckoutDate != currentDateStr) {
                    // "14:00:00" splits into three parts giving 14 and 0; unparsable parts fall
                    // back to 18 and 0, and a string with no colon skips the backup.
                    val parsed = shiftEndTime.split(":")
                    if (parsed.size >= 2) {
                        val endHour = parsed[0].trim().toIntOrNull() ?: 18
                        val endMin = parsed[1].trim().toIntOrNull() ?: 0

                        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                        val currentMin = calendar.get(Calendar.MINUTE)

                        val currentTotalMins = currentHour * 60 + currentMin
                        val endTotalMins = endHour * 60 + endMin

                        // Fire immediate backup if current time is between shiftEndTime and shiftEndTime + 4 hours
                        if (endTotalMins <= currentTotalMins && currentTotalMins <= endTotalMins + 240) {
                            NotificationHelper.showCheckoutReminderNotification(
                                applicationContext,
                                shiftEndTime,
                                shiftName
                            )
                            NotificationHelper.setLastCheckoutDate(applicationContext, currentDateStr)
                        }
                    }
                }
            } else if (todayAtt != null && todayAtt.hasPunchedOut) {
                // User has punched out, cancel reminder
                NotificationHelper.cancelCheckoutReminder(applicationContext)
            }
            
            // 3. Office Geofence Arrival & Late Arrival Tracking
            if (todayAtt == null || !todayAtt.hasPunchedIn) {
                // Location is checked only before punch-in, with permission granted and GPS on; a
                // failed fix leaves wasInsideGeofence as it was.
                if (LocationHelper.hasLocationPermission(applicationContext) && LocationHelper.isGpsEnabled(applicationContext)) {
                    when (val locRes = LocationHelper.getStrictLocation(applicationContext)) {
                        is LocationFetchResult.Success -> {
                            // Hard-coded fallback coordinates and a 300 metre radius apply when
                            // the dashboard has no office location.
                            val officeLat = dash?.officeLocation?.latitude ?: 25.1191
                            val officeLng = dash?.officeLocation?.longitude ?: 75.8198
                            val defaultRadius = dash?.officeLocation?.radiusMeters ?: 300f
                            
                            val distance = LocationHelper.calculateDistanceMeters(
                                locRes.latitude, locRes.longitude, officeLat, officeLng
                            )
                            
                            val currentTimeMillis = System.currentTimeMillis()
                            val lastNotifyTimeMillis = NotificationHelper.getLastGeofenceNotifyTime(applicationContext)
                            val lastGeofenceDate = NotificationHelper.getLastGeofenceDate(applicationContext)
                            
                            if (distance <= defaultRadius) {
                                // Any one condition fires: first arrival on this date, at least
                                // 600000 ms (10 minutes) since the last arrival alert, or the
                                // previous reading was outside. So a user who stays inside without
                                // punching in is alerted about every 10 minutes.
                                val shouldFireArrival = (lastGeofenceDate != currentDateStr) || (currentTimeMillis - lastNotifyTimeMillis >= 10 * 60 * 1000) || (!wasInsideGeofence)
                                if (shouldFireArrival) {
                                    NotificationHelper.showGeofenceArrivalNotification(applicationContext)
                                    NotificationHelper.setLastGeofenceDate(applicationContext, currentDateStr)
                                    NotificationHelper.setLastGeofenceNotifyTime(applicationContext, currentTimeMillis)
                                }
                                wasInsideGeofence = true
                            } else {
                                // Clearing the flag lets the next in-radius reading fire at once,
                                // whatever the 10-minute timer says.
                                wasInsideGeofence = false

                                // Trigger Late Arrival Alert if user is outside geofence and past shift start time
                                val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
                                val isSunday = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY

                                if (isSunday) {
                                    NotificationHelper.cancelLateArrivalNotification(applicationContext)
                                } else {
                                    // Defaults to "10:30"; unparsable hour or minute parts fall
                                    // back to 10 and 30.
                                    val shiftStartTime = dash?.shift?.startTime?.takeIf { it.isNotBlank() } ?: "10:30"
                                    val lastLateAlertDate = NotificationHelper.getLastLateAlertDate(applicationContext)

                                    if (lastLateAlertDate != currentDateStr) {
                                        val parsed = shiftStartTime.split(":")
                                        if (parsed.size >= 2) {
                                            val startHour = parsed[0].trim().toIntOrNull() ?: 10
                                            val startMin = parsed[1].trim().toIntOrNull() ?: 30

                                            val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                                            val currentMin = calendar.get(Calendar.MINUTE)

                                            val currentTotalMins = currentHour * 60 + currentMin
                                            val startTotalMins = startHour * 60 + startMin

                                            // Trigger if current time is >= shiftStartTime + 5 mins and <= shiftStartTime + 300 mins
                                            if (currentTotalMins >= startTotalMins + 5 && currentTotalMins <= startTotalMins + 300) {
                                                NotificationHelper.showLateArrivalNotification(
                                                    applicationContext,
                                                    shiftStartTime,
                                                    shiftName
                                                )
                                                NotificationHelper.setLastLateAlertDate(applicationContext, currentDateStr)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else -> {
                            // Ignore locating failure in background loop
                        }
                    }
                }
            } else {
                // After punch-in the flag is cleared and any late-arrival alert is withdrawn.
                wasInsideGeofence = false
                NotificationHelper.cancelLateArrivalNotification(applicationContext)
            }

            // 4. Company-Wide Morning Attendance Digest Tracking
            val role = dash?.user?.role ?: sessionManager.getUser()?.role
            val isHr = role.equals("hr", ignoreCase = true) || role.equals("admin", ignoreCase = true)
            
            val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            // Uses the calendar from step 2: HR or admin users get the digest at or after 11:00 in
            // that zone, once per date. If every counted field is zero, the date is not stored and
            // later rounds try again.
            if (isHr && currentHour >= 11) {
                val lastDigestDate = NotificationHelper.getLastMorningDigestDate(applicationContext)
                if (lastDigestDate != currentDateStr) {
                    val digest = dash?.companyAttendanceDigest
                    if (digest != null && (digest.totalActive > 0 || digest.present > 0 || digest.onLeave > 0)) {
                        NotificationHelper.showMorningAttendanceDigest(
                            applicationContext,
                            digest.present,
                            digest.late,
                            digest.onLeave
                        )
                        NotificationHelper.setLastMorningDigestDate(applicationContext, currentDateStr)
                    }
                }
            }
        }

        // 5. Polling for Notifications Feed
        val notifResult = repository.getNotifications(10)
        if (notifResult.isSuccess) {
            val notifs = notifResult.getOrNull()?.notifications ?: emptyList()
            val seenIds = NotificationHelper.getSeenNotificationIds(applicationContext)

            val currentUser = sessionManager.getUser()
            val userRole = currentUser?.role
            // Unlike the digest step, this reads the role only from the stored user.
            val isHrOrAdmin = userRole.equals("hr", ignoreCase = true) || userRole.equals("admin", ignoreCase = true)

            // Initialize seen ids on first run to avoid alert flood
            if (seenIds.isEmpty() && notifs.isNotEmpty()) {
                val initSet = notifs.map { it.id }.toSet()
                NotificationHelper.saveSeenNotificationIds(applicationContext, initSet)
            } else {
                // Find NEW, unseen, AND unread notifications!
                // Exclude the notification matching the current active unread notice from dashboard API if set!
                val finalActiveNoticeId = newNoticeActiveId ?: NotificationHelper.getLastNotifiedNoticeId(applicationContext)

                // An item is shown only if it is unseen, unread, not the active notice and not
                // tied to a notice; notices are handled by the dashboard step.
                val newNotifications = notifs.filter { item ->
                    !seenIds.contains(item.id) && 
                    !item.isRead && 
                    item.id != finalActiveNoticeId &&
                    !item.relatedEntity.equals("notice", ignoreCase = true)
                }

                newNotifications.forEach { item ->
                    NotificationHelper.showGeneralNotification(
                        applicationContext,
                        item.id,
                        item.title,
                        item.message,
                        item.type,
                        isHrOrAdmin
                    )
                }

                // Update seen list
                if (newNotifications.isNotEmpty()) {
                    // All fetched ids are added, not only the shown ones, so read items and
                    // excluded notices also become seen. Example: seen {1,2}, feed {1,2,3,4} with
                    // 3 read shows 4 and saves {1,2,3,4}.
                    val updatedSeenIds = seenIds + notifs.map { it.id }
                    NotificationHelper.saveSeenNotificationIds(applicationContext, updatedSeenIds)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job ends the loop, and a round that is inside a network call stops at its
        // next suspension point.
        serviceJob.cancel()
        isRunning = false
        
        // Schedule the next sync alarm so the service comes back after being stopped
        NotificationHelper.scheduleNextSyncAlarm(applicationContext, 15)
    }
}
