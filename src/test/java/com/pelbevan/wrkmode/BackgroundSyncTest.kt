/*
 * Tests notification sync outside the UI. A launch schedules an alarm for NotificationSyncReceiver
 * and enqueues the unique periodic work. Running either one fetches the dashboard and
 * notifications, posts each new item once, and, while the user is punched in but not out,
 * schedules a checkout reminder alarm that carries the shift end. A punched-out day removes that
 * alarm, and without a session the receiver only reschedules itself. Alarms are found through
 * Robolectric's alarm shadow by the receiver class in their PendingIntent, and the waits idle the
 * main looper on each poll so queued work runs.
 */
package com.pelbevan.wrkmode

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelbevan.wrkmode.receiver.CheckoutReminderReceiver
import com.pelbevan.wrkmode.receiver.NotificationSyncReceiver
import com.pelbevan.wrkmode.util.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

class BackgroundSyncTest : AppTest() {
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun dashboard(punchedOut: Boolean) = ok("""{"user":{"id":2,"name":"Asha Rao","email":"asha@example.com","role":"employee"},
        "today_date":"2026-12-16","today_formatted":"Wednesday, 16 Dec 2026",
        "shift":{"name":"General Shift","start_time":"09:30:00","end_time":"18:30:00"},
        "today_attendance":{"has_punched_in":true,"has_punched_out":$punchedOut,"check_in":"09:35:00","status":"present"},
        "metrics":{},"recent_tasks":[],"upcoming_holidays":[],"unread_notice":{"id":41,"title":"Office closed Friday","message":"Diwali break","type":"info","author":"HR"}}""")

    private val twoNotifications = ok("""{"unread_count":2,"notifications":[
        {"id":42,"user_id":2,"title":"Task assigned","message":"Prepare the audit","type":"task","related_entity":"task"},
        {"id":41,"user_id":2,"title":"Office closed Friday","message":"Diwali break","type":"info","related_entity":"notice"}]}""")

    /**
     * The most recent alarm for that receiver wins; null means none is scheduled.
     */
    private fun alarmFor(receiver: Class<*>): ScheduledAlarm? = alarms.scheduledAlarms.lastOrNull {
        shadowOf(it.operation).savedIntent.component?.className == receiver.name
    }

    /**
     * Titles are read from the notification extras under the EXTRA_TITLE key.
     */
    private fun titles() = notifications.allNotifications.map { it.extras.getString("android.title") }

    private fun awaitNotifications(count: Int) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        notifications.allNotifications.size >= count
    }

    /**
     * single() fails the test unless exactly one work entry exists under that unique name.
     */
    private fun periodicWork() =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("wrkmode_periodic_notif_sync").get().single()

    @Test
    fun startSchedulesTheSyncAlarmAndThePeriodicWork() {
        // No signIn here, so the scheduling happens even without a session.
        launch().use {
            compose.waitForIdle()
            assertTrue(alarmFor(NotificationSyncReceiver::class.java) != null)
            assertEquals(WorkInfo.State.ENQUEUED, periodicWork().state)
        }
    }

    @Test
    fun syncPostsNewItemsOnceAndSchedulesTheReminderThatRings() {
        signIn()
        routes["dashboard.php"] = dashboard(punchedOut = false)
        routes["notifications.php"] = twoNotifications
        NotificationHelper.startBackgroundSync(context)
        val work = periodicWork()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // The test driver marks the constraints and the period delay as met, so the periodic work
        // runs now instead of waiting.
        driver.setAllConstraintsMet(work.id)
        driver.setPeriodDelayMet(work.id)
        awaitNotifications(2)
        // The notice arrives both as the dashboard's unread_notice and as notification 41. The
        // count check after the alarm run shows only two are posted in total.
        assertEquals(setOf("Notice: Office closed Friday", "📝 Task assigned"), titles().toSet())
        val reminder = alarmFor(CheckoutReminderReceiver::class.java)!!
        // The reminder carries the shift end taken from the dashboard's shift.
        assertEquals("18:30:00", shadowOf(reminder.operation).savedIntent.getStringExtra("extra_shift_end_time"))

        // The sync alarm runs the same sync through NotificationSyncReceiver: nothing is new.
        val before = sent("notifications.php").size
        // Sending the stored PendingIntent fires the receiver directly, as the alarm would.
        alarmFor(NotificationSyncReceiver::class.java)!!.operation!!.send()
        // The wait ends once a new notifications request arrives. The pause and idle then let any
        // posting that follows the response happen before the count.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); sent("notifications.php").size > before }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // The count is still 2, so items already posted are not posted again.
        assertEquals(2, notifications.allNotifications.size)

        // Firing the reminder's PendingIntent must post a third notification.
        reminder.operation!!.send()
        awaitNotifications(3)
        // The first argument prints the titles if the check fails.
        assertTrue(titles().toString(), "⏰ Shift Ending • Time to Check Out" in titles())
    }

    @Test
    fun punchedOutDayCancelsTheReminder() {
        signIn()
        // The reminder is scheduled directly first, so the sync has an alarm to cancel.
        NotificationHelper.scheduleCheckoutReminder(context, "18:30:00", "General Shift")
        assertTrue(alarmFor(CheckoutReminderReceiver::class.java) != null)
        routes["dashboard.php"] = dashboard(punchedOut = true)
        routes["notifications.php"] = twoNotifications
        context.sendBroadcast(Intent(context, NotificationSyncReceiver::class.java))
        // Reaching null is the assertion itself; if the reminder alarm stays, the wait times out
        // and the test fails.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); alarmFor(CheckoutReminderReceiver::class.java) == null }
    }

    @Test
    fun withoutSessionSyncOnlyReschedules() {
        // No signIn, so the session cleared in startServer stays empty.
        context.sendBroadcast(Intent(context, NotificationSyncReceiver::class.java))
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); alarmFor(NotificationSyncReceiver::class.java) != null }
        // No request of any kind reaches the server.
        assertTrue(requests.isEmpty())
        assertNull(alarmFor(CheckoutReminderReceiver::class.java))
    }

    @Test
    fun targetRouteOpensThatScreen() {
        signIn()
        answerHome()
        routes["leaves.php"] = ok("""{"leave_types":[],"requests":[]}""")
        // The target_route extra "leaves" opens the leave screen instead of Home.
        launch("leaves").use { waitForText("Leave Management") }
    }
}
