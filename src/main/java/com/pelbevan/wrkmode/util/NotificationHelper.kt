/*
 * Builds and posts the app's notifications on four channels, schedules exact alarms for the
 * check-out reminder and for notification sync, and keeps small per-device state in one
 * SharedPreferences file. Each show method first calls createNotificationChannels, then builds a
 * PendingIntent to MainActivity with a "target_route" extra, and posts under a fixed or derived
 * ID; a SecurityException from posting is swallowed, so nothing is shown. Day rules use the
 * Asia/Kolkata zone: on Sunday reminders and late alerts are cancelled, and on Saturday an 18:00
 * or 18:30 shift end becomes 14:00. Background sync pairs a one-shot exact alarm to
 * NotificationSyncReceiver with a 15-minute WorkManager job, and stopBackgroundSync undoes both.
 * The remaining methods check battery and exact-alarm restrictions and open the matching system
 * settings screens.
 */
package com.pelbevan.wrkmode.util

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.pelbevan.wrkmode.MainActivity
import com.pelbevan.wrkmode.R
import com.pelbevan.wrkmode.receiver.CheckoutReminderReceiver
import com.pelbevan.wrkmode.receiver.NotificationSyncReceiver
import com.pelbevan.wrkmode.service.WrkmodeBackgroundSyncService
import com.pelbevan.wrkmode.worker.NotificationSyncWorker
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Notification IDs in use: attendance confirmations 30000..129999 taken from the clock, fixed IDs
 * 9901–9904, notices 10000–19999 and general pushes 20000–29999 (for non-negative source IDs).
 */
object NotificationHelper {
    /**
     * Channel IDs are passed to every NotificationCompat.Builder below. Once a channel exists on a
     * device, the platform keeps its importance and sound as they were first set, so changing
     * those settings here only reaches devices if the ID changes too.
     */
    const val CHANNEL_ATTENDANCE = "attendance_channel"
    const val CHANNEL_REMINDERS = "checkout_reminder_channel_v3"
    const val CHANNEL_NOTICES = "company_notices_channel_v2"
    const val CHANNEL_GENERAL = "general_channel"
    /**
     * This channel is never created in this object. It is only deleted, in
     * createNotificationChannels and in startBackgroundSync.
     */
    const val CHANNEL_SERVICE = "wrkmode_background_service"
    
    /**
     * Every getter and setter below reads and writes this one private preferences file. Date
     * values are stored exactly as the caller passes them.
     */
    private const val PREFS_NAME = "wrkmode_notif_sync_prefs"
    private const val KEY_LAST_LATE_ALERT_DATE = "last_late_alert_date"
    private const val KEY_LAST_CHECKOUT_DATE = "last_checkout_date"
    private const val KEY_LAST_GEOFENCE_DATE = "last_geofence_date"
    private const val KEY_LAST_GEOFENCE_NOTIFY_TIME = "last_geofence_notify_time"
    private const val KEY_LAST_MORNING_DIGEST_DATE = "last_morning_digest_date"
    private const val KEY_LAST_NOTICE_ID = "last_notified_notice_id"
    /**
     * Seen IDs are kept as a string set, because SharedPreferences has no integer-set type.
     * getSeenNotificationIds converts the strings back to Int.
     */
    private const val KEY_SEEN_NOTIF_IDS = "seen_notif_ids"
    private const val KEY_DISMISSED_BG_PROMPT_DATE = "dismissed_bg_prompt_date"

    /**
     * Request codes tell apart PendingIntents that point at the same component. The cancel methods
     * must use the same code and component as the schedule methods, or their FLAG_NO_CREATE lookup
     * finds nothing.
     */
    private const val REQUEST_CODE_CHECKOUT_ALARM = 1001
    /**
     * A fixed ID makes a new reminder replace the one already shown instead of stacking.
     * cancelCheckoutReminder removes it by this same ID.
     */
    private const val NOTIFICATION_ID_CHECKOUT_REMINDER = 9901
    private const val NOTIFICATION_ID_LATE_ARRIVAL = 9904
    /**
     * This is the request code of the one-shot sync alarm. scheduleNextSyncAlarm and
     * stopBackgroundSync must share it.
     */
    private const val REQUEST_CODE_SYNC_ALARM = 8801

    /**
     * This unique name lets startBackgroundSync enqueue with KEEP without making duplicates, and
     * lets stopBackgroundSync cancel the job by name.
     */
    private const val WORK_NAME_PERIODIC_SYNC = "wrkmode_periodic_notif_sync"

    /**
     * Creates the four high-priority notification channels.
     */
    fun createNotificationChannels(context: Context) {
        // Notification channels exist only from API 26. Below that, the builder's priority, sound
        // and defaults in each show method control how a notification alerts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            // Cleanup: delete the legacy background service channel
            try {
                // Deleting a channel that was never created does nothing. The try block only
                // guards against an unexpected platform exception.
                manager.deleteNotificationChannel(CHANNEL_SERVICE)
            } catch (e: Exception) { /* ignore */ }

            // Channel A: Live Attendance (IMPORTANCE_HIGH)
            val attendanceChannel = NotificationChannel(
                CHANNEL_ATTENDANCE,
                "Attendance & Live Feed",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Live attendance check-in/out confirmations and HR alerts"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
            }

            // Channel B: Shift Reminders & Alarms (IMPORTANCE_HIGH)
            val checkoutAlarmUri = Uri.parse("android.resource://${context.packageName}/${R.raw.checkout_alarm}")
            // Alarm usage makes the check-out sound play as an alarm rather than as an ordinary
            // notification. The notices channel below uses notification usage instead.
            val checkoutAttr = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()

            // On API 26+ this channel's sound and lights are what the user gets. The setSound call
            // in showCheckoutReminderNotification only affects older versions.
            val remindersChannel = NotificationChannel(
                CHANNEL_REMINDERS,
                "Shift & Check-Out Reminders",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Timely reminders to clock out and complete attendance"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                // The sound URI points at a raw resource in this package, built from the package
                // name and the resource ID.
                setSound(checkoutAlarmUri, checkoutAttr)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            // Channel C: Official Notices & Broadcasts (IMPORTANCE_HIGH)
            val noticeAlarmUri = Uri.parse("android.resource://${context.packageName}/${R.raw.notice_broadcast}")
            val noticeAttr = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            val noticesChannel = NotificationChannel(
                CHANNEL_NOTICES,
                "Company Notices & Broadcasts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Official announcements, memos, broadcasts, and urgent notices"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                setSound(noticeAlarmUri, noticeAttr)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            // Channel D: General Alerts & Celebrations (IMPORTANCE_HIGH)
            val generalChannel = NotificationChannel(
                CHANNEL_GENERAL,
                "General Updates & Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                // No setSound call is made here, so this channel uses the system default
                // notification sound.
                description = "General employee updates, task alerts, and leave notifications"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            // Creating a channel whose ID already exists keeps the user's settings for it. That is
            // why every show method can call this function again before it posts.
            manager.createNotificationChannel(attendanceChannel)
            manager.createNotificationChannel(remindersChannel)
            manager.createNotificationChannel(noticesChannel)
            manager.createNotificationChannel(generalChannel)
        }
    }

    /**
     * Show a high-priority clock-in/out notification with the default notification sound
     */
    fun showAttendanceNotification(
        context: Context,
        title: String,
        message: String,
        isLate: Boolean = false,
        isCheckIn: Boolean = true,
        timeFormatted: String? = null,
        statusDesc: String? = null
    ) {
        // The title is copied into a var because on Sunday it may be replaced for check-ins.
        var displayTitle = title
        // The Sunday check uses the Asia/Kolkata zone whatever the device zone is. Near midnight
        // this day can differ from the device's local day.
        val istCal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kolkata"))
        val dayOfWeek = istCal.get(java.util.Calendar.DAY_OF_WEEK)
        val isSunday = dayOfWeek == java.util.Calendar.SUNDAY

        // Sunday clock-in is never treated as late
        val isLateAlert = if (isSunday) false else isLate

        // Example: on Sunday, with isCheckIn true and title "Late Check-In", the title becomes the
        // overtime text. A check-out, or a title without "late", keeps its title.
        if (isSunday && isCheckIn && (title.contains("late", ignoreCase = true))) {
            displayTitle = "Attendance Checked In (Sunday Overtime)"
        }

        var computedStatusDesc = statusDesc
        if (isSunday && isCheckIn) {
            // On a Sunday check-in, a blank status or one containing "late" becomes "Sunday
            // Overtime". Any other status, such as "On Time", is kept.
            if (computedStatusDesc.isNullOrBlank() || computedStatusDesc?.contains("late", ignoreCase = true) == true) {
                computedStatusDesc = "Sunday Overtime"
            }
        }

        createNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            // These flags start MainActivity in a new task and clear any task it already had.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means all attendance confirmations share one
        // PendingIntent. This intent carries no extras, so sharing it changes nothing about where
        // a tap goes.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Example: message "Checked in", status "On Time" and time "09:02" give "Checked
        // in\nStatus: On Time • Recorded at 09:02". If the status is blank, the time is added on
        // the message's own line.
        val bigMessage = StringBuilder()
        bigMessage.append(message)
        if (!computedStatusDesc.isNullOrBlank()) {
            bigMessage.append("\nStatus: $computedStatusDesc")
        }
        if (!timeFormatted.isNullOrBlank()) {
            bigMessage.append(" • Recorded at $timeFormatted")
        }

        // The collapsed view shows only the message, and the expanded view shows bigMessage. The
        // colour follows isLateAlert, which is false on Sundays even when isLate is true.
        val builder = NotificationCompat.Builder(context, CHANNEL_ATTENDANCE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(displayTitle)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigMessage.toString()))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setColor(if (isLateAlert) 0xFFD97706.toInt() else 0xFF059669.toInt())
            .setCategory(NotificationCompat.CATEGORY_STATUS)

        try {
            // The ID below is the current time in ms modulo 100000, moved up to 30000..129999
            // above the fixed, notice and general IDs, so it repeats every 100 seconds. Two posts
            // in the same millisecond share an ID, and the later replaces the earlier.
            val nm = NotificationManagerCompat.from(context)
            // Generate unique ID
            val id = (System.currentTimeMillis() % 100000L).toInt() + 30000
            // If posting notifications is not permitted, the SecurityException is caught below and
            // this notification is dropped without a retry.
            nm.notify(id, builder.build())
        } catch (e: SecurityException) {
            // Permission may not be granted on Android 13+
        }
    }

    /**
     * Display the high-priority check-out reminder with the custom alarm sound.
     * Tapping it or its action opens the attendance screen.
     */
    fun showCheckoutReminderNotification(context: Context, shiftEndTime: String, shiftName: String = "General Shift") {
        // Sunday is checked in Asia/Kolkata time, the same way as in scheduleCheckoutReminder.
        val istCal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kolkata"))
        if (istCal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY) {
            // On Sunday no reminder is shown. Any scheduled alarm and any shown reminder are
            // removed instead.
            cancelCheckoutReminder(context)
            return
        }

        var effectiveEndTime = shiftEndTime
        // The Saturday rule matches by prefix, so "18:30:00" and "18:00" both become "14:00:00".
        // An end time such as "17:00:00" is kept.
        if (istCal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY && (effectiveEndTime.startsWith("18:30") || effectiveEndTime.startsWith("18:00"))) {
            effectiveEndTime = "14:00:00"
        }

        createNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // This extra is how the notification asks MainActivity to open the attendance route.
            putExtra("target_route", "attendance")
        }
        // A PendingIntent is matched by its intent without extras plus its request code. Request
        // code 201 keeps this one apart from the others, so FLAG_UPDATE_CURRENT does not overwrite
        // another route extra.
        val pendingIntent = PendingIntent.getActivity(
            context,
            201,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // On API 26+ the channel's own sound is played. This builder sound only matters on older
        // versions.
        val alarmSoundUri = Uri.parse("android.resource://${context.packageName}/${R.raw.checkout_alarm}")
        
        // Example: "14:00:00" becomes "14:00". A string shorter than five characters, such as
        // "9:30", is shown as it is.
        val formattedEndTime = if (effectiveEndTime.length >= 5) effectiveEndTime.take(5) else effectiveEndTime
        val contentTitle = "⏰ Shift Ending • Time to Check Out"
        val contentText = "Your shift ends at $formattedEndTime. Please remember to clock out."
        val bigText = "Your $shiftName shift concludes at $formattedEndTime. Tap here to open the attendance portal, submit your GPS coordinates, and complete today's attendance logs."

        // Create styled quick action button
        val checkoutAction = NotificationCompat.Action.Builder(
            R.mipmap.ic_launcher,
            "Clock Out Now",
            pendingIntent
        ).build()

        // The action button and the content tap share the same PendingIntent, so both open the
        // attendance route.
        val builder = NotificationCompat.Builder(context, CHANNEL_REMINDERS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setAutoCancel(true)
            .setSound(alarmSoundUri)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            .setContentIntent(pendingIntent)
            .addAction(checkoutAction) // Add one-tap action button
            .setColor(0xFFAE2448.toInt())
            .setCategory(NotificationCompat.CATEGORY_ALARM)

        try {
            val nm = NotificationManagerCompat.from(context)
            // The fixed ID replaces any earlier reminder, and cancelCheckoutReminder can remove it
            // by this ID.
            nm.notify(NOTIFICATION_ID_CHECKOUT_REMINDER, builder.build())
        } catch (e: SecurityException) {
            // Missing POST_NOTIFICATIONS permission on Android 13+
        }
    }

    /**
     * Show a high-priority, beautifully themed "Late Alert" notification
     * instructing the employee to check-in and reach the office immediately.
     */
    fun showLateArrivalNotification(context: Context, shiftStartTime: String, shiftName: String = "General Shift") {
        // On Sunday no late alert is shown, and any late alert still visible is removed.
        val istCal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kolkata"))
        if (istCal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY) {
            cancelLateArrivalNotification(context)
            return
        }

        createNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("target_route", "attendance")
        }
        // The request code reuses the notification ID, which keeps this PendingIntent apart from
        // the other attendance-route intents.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID_LATE_ARRIVAL,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        
        // Example: "09:30:00" becomes "09:30". Strings shorter than five characters are shown
        // whole.
        val formattedStartTime = if (shiftStartTime.length >= 5) shiftStartTime.take(5) else shiftStartTime
        val contentTitle = "⚠️ Late Alert • Not Checked In"
        val contentText = "Your shift started at $formattedStartTime. You haven't checked in yet!"
        // The five-minute grace period appears only in this text. This method does no time check
        // of its own.
        val bigText = "Your $shiftName shift began at $formattedStartTime (Grace period: 5 mins). You have not checked in and are not within the office premises. Please reach the office and mark your attendance immediately."

        // Create styled quick punch-in action button
        val punchInAction = NotificationCompat.Action.Builder(
            R.mipmap.ic_launcher,
            "Check In Now",
            pendingIntent
        ).build()

        // The late alert is posted on the attendance channel, not the reminders channel, so on API
        // 26+ it gets the default notification sound rather than the alarm sound.
        val builder = NotificationCompat.Builder(context, CHANNEL_ATTENDANCE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .addAction(punchInAction)
            .setColor(0xFFD97706.toInt())
            .setCategory(NotificationCompat.CATEGORY_ALARM)

        try {
            val nm = NotificationManagerCompat.from(context)
            // The fixed ID means a repeated late alert replaces the previous one, and
            // cancelLateArrivalNotification can remove it.
            nm.notify(NOTIFICATION_ID_LATE_ARRIVAL, builder.build())
        } catch (e: SecurityException) {
            // Missing POST_NOTIFICATIONS permission
        }
    }

    /**
     * Cancel the displayed late-arrival notification.
     */
    fun cancelLateArrivalNotification(context: Context) {
        try {
            val nm = NotificationManagerCompat.from(context)
            // Cancelling an ID that is not shown does nothing.
            nm.cancel(NOTIFICATION_ID_LATE_ARRIVAL)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Schedule an exact alarm for the check-out reminder at the shift end time, minus 'minutesBefore' minutes.
     * Uses setExactAndAllowWhileIdle so it can fire in Doze Mode.
     */
    fun scheduleCheckoutReminder(context: Context, shiftEndTime: String, shiftName: String = "General Shift", minutesBefore: Int = 0) {
        // Every failure below, including a SecurityException when exact alarms are not allowed, is
        // caught and printed, and no alarm is set.
        try {
            // 1. Check if today is Sunday in Asia/Kolkata. If so, skip scheduling completely.
            val istCal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kolkata"))
            // The same Sunday rule as showCheckoutReminderNotification: no alarm is set on Sunday,
            // and any existing alarm and reminder are removed.
            if (istCal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY) {
                cancelCheckoutReminder(context)
                return
            }

            // 2. Adjust today's end time to 14:00:00 if today is Saturday and shift ends at 18:30 or 18:00
            var effectiveEndTime = shiftEndTime
            if (istCal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SATURDAY && (effectiveEndTime.startsWith("18:30") || effectiveEndTime.startsWith("18:00"))) {
                effectiveEndTime = "14:00:00"
            }

            // If the alarm service is unavailable, the method returns without scheduling anything.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

            // Example: "17:30:00" splits into ["17", "30", "00"], and only the first two parts are
            // used. "1730" gives one part, so the method returns without an alarm.
            val parts = effectiveEndTime.split(":")
            if (parts.size < 2) return

            // A part that is not a number ends the method quietly, and no alarm is scheduled.
            val endHour = parts[0].trim().toIntOrNull() ?: return
            val endMinute = parts[1].trim().toIntOrNull() ?: return

            // This calendar is today's date in Asia/Kolkata with the end hour and minute set, and
            // seconds and milliseconds set to zero.
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata")).apply {
                set(Calendar.HOUR_OF_DAY, endHour)
                set(Calendar.MINUTE, endMinute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // minus 'minutesBefore' minutes
            if (minutesBefore > 0) {
                // Example: end "18:30" with minutesBefore 15 gives 18:15. Zero or negative values
                // leave the end time as it is.
                calendar.add(Calendar.MINUTE, -minutesBefore)
            }

            val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
            // If the time has already passed, no alarm is set for today or any later day. A later
            // call on another day must schedule it.
            if (calendar.timeInMillis <= now.timeInMillis) return // Time passed today

            val intent = Intent(context, CheckoutReminderReceiver::class.java).apply {
                // The adjusted end time is what the receiver gets, so on Saturday it sees
                // "14:00:00", not the shift's normal end.
                putExtra(CheckoutReminderReceiver.EXTRA_SHIFT_END_TIME, effectiveEndTime)
                putExtra(CheckoutReminderReceiver.EXTRA_SHIFT_NAME, shiftName)
            }

            // The same request code and component are used on every call. With
            // FLAG_UPDATE_CURRENT, a new schedule replaces the previous alarm and its extras
            // instead of adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_CHECKOUT_ALARM,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // RTC_WAKEUP with setExactAndAllowWhileIdle wakes the device at the given wall-clock
            // time, even in Doze.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancel the exact check-out reminder alarm and notification.
     */
    fun cancelCheckoutReminder(context: Context) {
        // The exception handler covers both steps: cancelling the alarm and removing the shown
        // reminder.
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, CheckoutReminderReceiver::class.java)
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Extras are not
            // part of the match, so this bare intent finds the one built in
            // scheduleCheckoutReminder.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_CHECKOUT_ALARM,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
            )
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                // The PendingIntent itself is also cancelled, so a later FLAG_NO_CREATE lookup
                // returns null.
                pendingIntent.cancel()
            }

            val nm = NotificationManagerCompat.from(context)
            // The reminder is removed even if no alarm was pending.
            nm.cancel(NOTIFICATION_ID_CHECKOUT_REMINDER)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts one company notice on the notices channel with the notice sound, opening the home
     * route, and then adds the notice's ID to the seen set.
     */
    fun showNoticeNotification(
        context: Context,
        noticeId: Int,
        title: String,
        message: String,
        author: String? = null,
        type: String = "info"
    ) {
        createNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("target_route", "home")
        }
        // Example: noticeId 1234 gives request code 234 + 300 = 534. Notices with the same last
        // three digits share this PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            noticeId % 1000 + 300, // Offset for uniqueness
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Notice types containing "urgent" or "warning" change only the accent colour.
        val isUrgent = type.contains("urgent", ignoreCase = true) || type.contains("warning", ignoreCase = true)
        
        val soundUri = Uri.parse("android.resource://${context.packageName}/${R.raw.notice_broadcast}")
        
        val contentTitle = "Notice: $title"
        // Example: author "HR" gives the body "From: HR\n" followed by the message. A null or
        // blank author adds nothing.
        val authorStr = if (!author.isNullOrBlank()) "From: $author\n" else ""
        val fullBody = "$authorStr$message"

        // The collapsed text shows only the message. The author line appears only in the expanded
        // big text.
        val builder = NotificationCompat.Builder(context, CHANNEL_NOTICES)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(contentTitle)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(fullBody))
            .setAutoCancel(true)
            .setSound(soundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            .setContentIntent(pendingIntent)
            .setColor(if (isUrgent) 0xFF991B1B.toInt() else 0xFF021A54.toInt())
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)

        try {
            val nm = NotificationManagerCompat.from(context)
            // Example: noticeId 123456 gives 3456 + 10000 = 13456. A notice with the same last
            // four digits replaces the one shown.
            val finalId = noticeId % 10000 + 10000
            // The notice is marked as seen only after notify returns. A SecurityException skips
            // the marking, so the notice stays unseen.
            nm.notify(finalId, builder.build())
            
            // Record as seen so the notice is not shown again
            markNotificationAsSeen(context, noticeId)
        } catch (e: SecurityException) {
            // Permission
        }
    }

    /**
     * Removes a shown notice by the same ID formula that showNoticeNotification uses, so the two
     * must stay the same.
     */
    fun dismissNoticeNotification(context: Context, noticeId: Int) {
        try {
            val nm = NotificationManagerCompat.from(context)
            val finalId = noticeId % 10000 + 10000
            nm.cancel(finalId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A fixed ID, so repeated arrival alerts replace each other. It also serves as the
     * PendingIntent request code.
     */
    private const val NOTIFICATION_ID_GEOFENCE_ARRIVAL = 9902

    /**
     * Posts the office-arrival prompt that opens the attendance route. This method does no
     * throttling of its own; the geofence date and time values below are stored separately.
     */
    fun showGeofenceArrivalNotification(context: Context) {
        createNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("target_route", "attendance")
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID_GEOFENCE_ARRIVAL,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        
        // The "Punch In Now" action reuses the content intent, so it opens the same route as
        // tapping the notification.
        val punchInAction = NotificationCompat.Action.Builder(
            R.mipmap.ic_launcher,
            "Punch In Now",
            pendingIntent
        ).build()

        // The arrival alert is posted on the attendance channel with the default sound and every
        // default alert.
        val builder = NotificationCompat.Builder(context, CHANNEL_ATTENDANCE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("📍 Office Perimeter Detected")
            .setContentText("You've arrived at the office. Tap here to punch in!")
            .setStyle(NotificationCompat.BigTextStyle().bigText("You are within the verified office geofence. Tap here to submit your GPS punch-in and start your workday."))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .addAction(punchInAction)
            .setColor(0xFF059669.toInt())
            .setCategory(NotificationCompat.CATEGORY_STATUS)

        try {
            val nm = NotificationManagerCompat.from(context)
            nm.notify(NOTIFICATION_ID_GEOFENCE_ARRIVAL, builder.build())
        } catch (e: SecurityException) {
            // Permission
        }
    }

    /**
     * Another fixed ID, so each digest replaces the previous one. It also serves as the
     * PendingIntent request code.
     */
    private const val NOTIFICATION_ID_MORNING_DIGEST = 9903

    /**
     * The counts go into the text as given. Example: 12, 3 and 2 give "Morning Digest: 12 Present,
     * 3 Late, 2 On Leave today."
     */
    fun showMorningAttendanceDigest(context: Context, present: Int, late: Int, onLeave: Int) {
        createNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // A tap opens the "hr_attendance_manage" route.
            putExtra("target_route", "hr_attendance_manage")
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID_MORNING_DIGEST,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        
        val contentText = "Morning Digest: $present Present, $late Late, $onLeave On Leave today."
        val bigMessage = "📊 Today's Attendance Overview\n\n• Present: $present\n• Late In: $late\n• On Leave: $onLeave\n\nTap to review live staff punch logs in Attendance Hub."

        // The digest is posted on the general channel, which has no custom sound.
        val builder = NotificationCompat.Builder(context, CHANNEL_GENERAL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("📊 Daily Attendance Summary")
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigMessage))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setColor(0xFF021A54.toInt())
            .setCategory(NotificationCompat.CATEGORY_EVENT)

        try {
            val nm = NotificationManagerCompat.from(context)
            // The fixed ID replaces any earlier digest.
            nm.notify(NOTIFICATION_ID_MORNING_DIGEST, builder.build())
        } catch (e: SecurityException) {
            // Permission
        }
    }

    /**
     * Reads the stored set, adds the ID and writes it back, trimmed to the 100 highest IDs. Adding
     * an ID that is already present changes nothing.
     */
    fun markNotificationAsSeen(context: Context, notifId: Int) {
        val ids = getSeenNotificationIds(context).toMutableSet()
        ids.add(notifId)
        saveSeenNotificationIds(context, ids)
    }

    /**
     * Generic helper to display beautiful high-priority banners for all general broadcast pushes
     * to achieve full status bar visibility.
     */
    fun showGeneralNotification(
        context: Context,
        notifId: Int,
        title: String,
        message: String,
        type: String = "info",
        isHrUser: Boolean = false
    ) {
        // Channels are created first because the channel is chosen from the type and title below.
        createNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // The first matching branch wins, so order matters. "leave_request" always goes to the
            // HR leave hub, and other "leave" types go there only for HR users.
            // "attendance_digest" must come before "attendance", because it also contains that
            // word.
            when {
                type.contains("leave_request", ignoreCase = true) || (type.contains("leave", ignoreCase = true) && isHrUser) -> {
                    putExtra("target_route", "hr_leaves_hub")
                }
                type.contains("leave", ignoreCase = true) -> {
                    putExtra("target_route", "leaves")
                }
                type.contains("attendance_digest", ignoreCase = true) -> {
                    putExtra("target_route", "hr_attendance_manage")
                }
                type.contains("attendance", ignoreCase = true) || type.contains("geofence", ignoreCase = true) -> {
                    putExtra("target_route", "attendance")
                }
                type.contains("task", ignoreCase = true) -> {
                    putExtra("target_route", if (isHrUser) "hr_tasks_hub" else "tasks")
                }
                else -> {
                    putExtra("target_route", "home")
                }
            }
        }
        // Example: notifId 45678 gives 5678 + 20000 = 25678. A later push with the same last four
        // digits replaces it.
        val finalId = notifId % 10000 + 20000 // Range 20000 - 29999 to avoid ID collisions
        // PendingIntents are matched on request code, not extras. Two pushes that map to the same
        // finalId share one PendingIntent, and FLAG_UPDATE_CURRENT gives it the later push's
        // route.
        val pendingIntent = PendingIntent.getActivity(
            context,
            finalId, // The notification's own ID, so each push keeps its route
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Choose channel and styling based on notification type
        val isNotice = type.contains("notice", ignoreCase = true) || title.contains("notice", ignoreCase = true)
        
        // A push counts as a notice if either its type or its title contains "notice". Example:
        // type "info" with title "New Notice Posted" goes to the notices channel with the notice
        // sound.
        val noticeSoundUri = Uri.parse("android.resource://${context.packageName}/${R.raw.notice_broadcast}")
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val activeSoundUri = if (isNotice) noticeSoundUri else defaultSoundUri
        // On API 26+ the chosen channel decides the sound. activeSoundUri only matters on older
        // versions.
        val activeChannel = if (isNotice) CHANNEL_NOTICES else CHANNEL_GENERAL
        // This urgent test is broader than the one for notices: "alert" and "error" also count
        // here.
        val isUrgent = type.contains("urgent", ignoreCase = true) || type.contains("alert", ignoreCase = true) || type.contains("warning", ignoreCase = true) || type.contains("error", ignoreCase = true)

        // Get corresponding emoji to prepend to title if not already contained
        val emoji = when {
            // The first match wins, and isUrgent is checked last. Example: "leave_error" matches
            // the leave-and-error branch and gets ❌ rather than ⚠️. "leave_request" and "task"
            // both get 📝.
            isNotice -> "📢"
            type.contains("celebration", ignoreCase = true) || type.contains("birthday", ignoreCase = true) -> "🎂"
            type.contains("anniversary", ignoreCase = true) -> "🌟"
            type.contains("leave_request", ignoreCase = true) -> "📝"
            type.contains("leave", ignoreCase = true) && type.contains("success", ignoreCase = true) -> "✅"
            type.contains("leave", ignoreCase = true) && type.contains("error", ignoreCase = true) -> "❌"
            type.contains("leave", ignoreCase = true) -> "📅"
            type.contains("attendance", ignoreCase = true) -> "⏱️"
            type.contains("task", ignoreCase = true) -> "📝"
            type.contains("payroll", ignoreCase = true) || type.contains("salary", ignoreCase = true) -> "💰"
            isUrgent -> "⚠️"
            else -> "🔔"
        }

        // The title is kept as it is if it already starts with the emoji or contains any character
        // with code above 1000, such as an emoji or non-Latin script. Example: "Payroll Ready"
        // with type "payroll" becomes "💰 Payroll Ready".
        val displayTitle = if (title.startsWith(emoji) || title.any { it.code > 1000 }) {
            title
        } else {
            "$emoji $title"
        }

        // Notices leave out DEFAULT_SOUND, so the notice sound set on the builder is not replaced
        // by the default sound. Other pushes use DEFAULT_ALL.
        val builder = NotificationCompat.Builder(context, activeChannel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(displayTitle)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setSound(activeSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(if (isNotice) (NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS) else NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setColor(if (isUrgent) 0xFFDC2626.toInt() else 0xFF021A54.toInt())
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)

        try {
            val nm = NotificationManagerCompat.from(context)
            // The notification is posted under finalId, the same value used for the PendingIntent
            // request code.
            nm.notify(finalId, builder.build())
        } catch (e: SecurityException) {
            // Missing notification permission on Android 13+
        }
    }

    // --- State Tracked States (Deduplication & Timers) ---
    fun getLastLateAlertDate(context: Context): String? {
        // Returns null until a date has been stored. The string's format is whatever the caller
        // saved.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_LATE_ALERT_DATE, null)
    }
    fun setLastLateAlertDate(context: Context, date: String) {
        // apply() writes to disk in the background, but the new value is visible to the next read
        // in this process at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LAST_LATE_ALERT_DATE, date).apply()
    }

    fun getLastCheckoutDate(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_CHECKOUT_DATE, null)
    }
    fun setLastCheckoutDate(context: Context, date: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LAST_CHECKOUT_DATE, date).apply()
    }

    fun getLastGeofenceDate(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_GEOFENCE_DATE, null)
    }
    fun setLastGeofenceDate(context: Context, date: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LAST_GEOFENCE_DATE, date).apply()
    }

    /**
     * Returns 0 when no time has been stored yet.
     */
    fun getLastGeofenceNotifyTime(context: Context): Long {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_LAST_GEOFENCE_NOTIFY_TIME, 0L)
    }
    fun setLastGeofenceNotifyTime(context: Context, timeMs: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_GEOFENCE_NOTIFY_TIME, timeMs).apply()
    }

    fun getLastMorningDigestDate(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_MORNING_DIGEST_DATE, null)
    }
    fun setLastMorningDigestDate(context: Context, date: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LAST_MORNING_DIGEST_DATE, date).apply()
    }

    /**
     * Returns -1 when no notice ID has been stored yet.
     */
    fun getLastNotifiedNoticeId(context: Context): Int {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_LAST_NOTICE_ID, -1)
    }
    fun setLastNotifiedNoticeId(context: Context, noticeId: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_LAST_NOTICE_ID, noticeId).apply()
    }

    /**
     * A missing set gives an empty set, and entries that do not parse as Int are dropped.
     */
    fun getSeenNotificationIds(context: Context): Set<Int> {
        val stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(KEY_SEEN_NOTIF_IDS, null) ?: return emptySet()
        return stored.mapNotNull { it.toIntOrNull() }.toSet()
    }

    fun saveSeenNotificationIds(context: Context, ids: Set<Int>) {
        // Limit the number of IDs saved to the newest 100. The stored set keeps no order, and the
        // server's IDs grow over time, so the highest are kept.
        val reduced = ids.sorted().takeLast(100).map { it.toString() }.toSet()
        // Example: IDs 1 to 150 are saved as 51 to 150. A newly added ID lower than the 100
        // highest is dropped at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(KEY_SEEN_NOTIF_IDS, reduced).apply()
    }

    /**
     * Start background sync via an exact alarm and a periodic worker
     */
    fun startBackgroundSync(context: Context) {
        // Cleanup errors are ignored so that the alarm and worker below are still scheduled.
        try {
            // Force stop service & cleanup status notification & channel
            WrkmodeBackgroundSyncService.stop(context)
            val nm = NotificationManagerCompat.from(context)
            // Removes the foreground service's status notification by that service's own ID.
            nm.cancel(WrkmodeBackgroundSyncService.NOTIFICATION_ID_FOREGROUND)

            // Delete legacy background service channel on Android 8+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                // Deletes the same unused service channel that createNotificationChannels deletes.
                manager?.deleteNotificationChannel(CHANNEL_SERVICE)
            }
        } catch (e: Exception) {
            // Ignore safely
        }

        // 1. Schedule the next exact sync alarm in 15 seconds
        scheduleNextSyncAlarm(context, intervalSeconds = 15)

        // 2. Also schedule background periodic worker (15 min) as backup
        try {
            // The backup worker runs only while a network connection is available.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            val workRequest = PeriodicWorkRequestBuilder<NotificationSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()

            // With KEEP, calling this again leaves an already-enqueued job and its timing as they
            // are.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME_PERIODIC_SYNC,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets a single one-shot exact alarm to NotificationSyncReceiver. It fires once, so each later
     * sync needs another call to this method. Because the request code is shared, a new call
     * replaces the pending alarm.
     */
    fun scheduleNextSyncAlarm(context: Context, intervalSeconds: Int = 15) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, NotificationSyncReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_SYNC_ALARM,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // The multiplication uses a Long. Example: 15 seconds adds 15000 ms to the current
            // time.
            val nextTime = System.currentTimeMillis() + (intervalSeconds * 1000L)
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                nextTime,
                pendingIntent
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopBackgroundSync(context: Context) {
        // Cancels three things: the service, the pending sync alarm and the periodic worker.
        try {
            WrkmodeBackgroundSyncService.stop(context)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, NotificationSyncReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_SYNC_ALARM,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
            )
            // FLAG_NO_CREATE gives null when no sync alarm is pending, and then nothing is
            // cancelled.
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
            // This cancels the job enqueued in startBackgroundSync, by its unique name.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME_PERIODIC_SYNC)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Check if the App is ignoring Battery Optimizations
     */
    fun isBatteryOptimizationIgnored(context: Context): Boolean {
        // If the PowerManager is unavailable, the method reports true, meaning no restriction.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: true
    }

    /**
     * Check if the app can schedule Exact Alarms
     */
    fun canScheduleExactAlarms(context: Context): Boolean {
        // From API 31 the answer comes from AlarmManager. Earlier versions, or a missing service,
        // report true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.canScheduleExactAlarms() ?: true
        } else {
            true // Permitted on Android < 12 by default
        }
    }

    /**
     * Combined check for full background activity restriction relaxation
     */
    fun isBackgroundActivityFullyUnrestricted(context: Context): Boolean {
        // Returns true only when both checks pass. Each check counts a missing service as
        // unrestricted.
        return isBatteryOptimizationIgnored(context) && canScheduleExactAlarms(context)
    }

    /**
     * Request to disable Battery Optimizations directly
     */
    fun requestIgnoreBatteryOptimization(context: Context) {
        // Does nothing if the app is already exempt. Otherwise it tries the per-app request
        // screen, then the general optimisation list, then the app details screen.
        if (!isBatteryOptimizationIgnored(context)) {
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                // Fallback to Battery Optimization page if explicit intent fails
                try {
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (inner: Exception) {
                    openAppSettings(context)
                }
            }
        }
    }

    /**
     * Request Exact Alarm permission on Android 12+
     */
    fun requestExactAlarmPermission(context: Context) {
        // Below API 31 exact alarms need no grant, so this method does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!canScheduleExactAlarms(context)) {
                try {
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = Uri.parse("package:${context.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (e: Exception) {
                    openAppSettings(context)
                }
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. If the screen cannot be
     * opened, the method does nothing.
     */
    fun openAppSettings(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Auto-navigate to branded AutoStart / Restricted Background settings
     * depending on manufacturer (MIUI, Samsung, Vivo, Oppo, OnePlus, Huawei)
     */
    fun openAutostartSettings(context: Context) {
        // The manufacturer name is lowercased and matched by substring, so any name containing a
        // listed word selects that branch.
        val brand = Build.MANUFACTURER.lowercase()
        // The intents are tried in the order they are added, and the generic app details screen
        // always comes last.
        val intents = mutableListOf<Intent>()

        // When no branch matches, only the generic fallback intent is tried.
        when {
            // Xiaomi / Redmi / Poco (MIUI HyperOS)
            brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") -> {
                intents.add(Intent().apply {
                    component = ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                    )
                })
                intents.add(Intent().apply {
                    component = ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.powercenter.PowerSettings"
                    )
                })
            }
            // Samsung
            brand.contains("samsung") -> {
                intents.add(Intent().apply {
                    component = ComponentName(
                        "com.samsung.android.lool",
                        "com.samsung.android.sm.ui.battery.BatteryActivity"
                    )
                })
                intents.add(Intent().apply {
                    component = ComponentName(
                        "com.samsung.android.sm",
                        "com.samsung.android.sm.ui.battery.BatteryActivity"
                    )
                })
            }
            // Oppo / Realme (ColorOS / RealmeUI)
            brand.contains("oppo") || brand.contains("realme") -> {
                intents.add(Intent().apply {
                    component = ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                    )
                })
                intents.add(Intent().apply {
                    component = ComponentName(
                        "com.oppo.safe",
                        "com.oppo.safe.permission.startup.StartupAppListActivity"
                    )
                })
            }
            // Vivo / iQOO (FuntouchOS)
            brand.contains("vivo") || brand.contains("iqoo") -> {
                intents.add(Intent().apply {
                    component = ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                    )
                })
                intents.add(Intent().apply {
                    component = ComponentName(
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                    )
                })
            }
            // OnePlus (OxygenOS)
            brand.contains("oneplus") -> {
                intents.add(Intent().apply {
                    component = ComponentName(
                        "com.oneplus.security",
                        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActActivity"
                    )
                })
            }
            // Huawei / Honor
            brand.contains("huawei") || brand.contains("honor") -> {
                intents.add(Intent().apply {
                    component = ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                    )
                })
            }
        }

        // Generic fallback
        intents.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
        })

        // Each intent gets FLAG_ACTIVITY_NEW_TASK when it is launched. A component that is missing
        // or refuses to start throws, and the loop moves to the next intent. If every intent
        // fails, nothing is shown.
        for (intent in intents) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return
            } catch (e: Exception) {
                // Try next intent
            }
        }
    }

    /**
     * Get / Save the date on which the background prompt was dismissed
     */
    fun hasDismissedBackgroundPromptToday(context: Context): Boolean {
        // Compares the stored date with today's date as a string. A prompt dismissed on any
        // earlier day gives false.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val dismissedDate = prefs.getString(KEY_DISMISSED_BG_PROMPT_DATE, null)
        // Unlike the Asia/Kolkata checks above, this date uses the device's default time zone.
        // Locale.ENGLISH keeps the digits in ASCII.
        val todayDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH).format(java.util.Date())
        return dismissedDate == todayDate
    }

    fun setDismissedBackgroundPromptToday(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Stores today's date in the same format and zone that hasDismissedBackgroundPromptToday
        // compares against.
        val todayDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH).format(java.util.Date())
        prefs.edit().putString(KEY_DISMISSED_BG_PROMPT_DATE, todayDate).apply()
    }
}
