/*
 * Drives the home screen end to end against canned server replies. Each test signs in, registers
 * JSON replies under request keys in routes, launches the app, and then checks both what is drawn
 * and what the app sent, read back through sent. The top-level gps helper sets up permission,
 * provider state and a location fix for punch-in, and dashboard builds the home payload that start
 * serves. Replies are looked up when a request is made, so a test swaps a route just before the
 * tap that triggers a reload, and that reload then shows the new state.
 */
package com.pelbevan.wrkmode

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.width
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Grants location, sets GPS on or off and, unless [mock] is null, gives a fresh fix. */
fun AppTest.gps(enabled: Boolean = true, mock: Boolean? = false) {
    shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val lm = shadowOf(context.getSystemService(LocationManager::class.java))
    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)
    if (mock == null) return
    lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 25.1191; longitude = 75.8198; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        isMock = mock
    })
}

/**
 * The role and notice are spliced raw into the JSON. The default notice string becomes a JSON
 * null, so no notice is shown, while a caller's object text becomes the unread notice. The role
 * lands in user.role and decides which entries Home offers.
 */
fun AppTest.dashboard(role: String = "employee", notice: String = "null") = ok("""{
    "user":{"id":1,"name":"Asha Rao","email":"asha@example.com","role":"$role"},
    "today_date":"2026-12-16","today_formatted":"Wednesday, 16 Dec 2026",
    "shift":{"name":"General Shift","start_time":"09:30:00","end_time":"18:30:00","effective_end_time":null},
    "today_attendance":{"has_punched_in":false,"has_punched_out":false,"status":"not_marked","late_minutes":0,"overtime_minutes":0},
    "metrics":{"present_days":4.5,"absent_days":1,"pending_tasks":5,"pending_leaves":0,"total_working_hours":36.5,
      "total_late_minutes":25,"total_overtime_minutes":40},
    "recent_tasks":[{"id":2,"title":"Update project timesheet","deadline":"2026-12-20","priority":"medium","status":"in_progress"}],
    "upcoming_holidays":[{"holiday_date":"2026-12-25","name":"Christmas","description":"Christmas Day"}],
    "unread_notice":$notice}""")

class HomeTest : AppTest() {
    // Builds three notifications with ids 51, 52 and 53; item n is read only when n > unread, so
    // unread = 2 leaves 51 and 52 unread and 53 read, matching the unread_count given.
    private fun notifs(unread: Int) = ok("""{"unread_count":$unread,"notifications":[""" +
        (1..3).joinToString(",") { """{"id":5$it,"user_id":1,"title":"Leave Approved $it","message":"Approved.","is_read":${it > unread}}""" } + "]}")

    // Returns the launched scenario for the caller to close with use, and waits for the greeting
    // so every test starts on a loaded Home.
    private fun start(role: String = "employee", notice: String = "null", unread: Int = 0) = run {
        signIn(role)
        routes["dashboard.php"] = dashboard(role, notice)
        routes["notifications.php"] = notifs(unread)
        launch().also { waitForText("Hello, Asha Rao") }
    }

    // Expects exactly one scrollable node on screen; scrolling first brings lazily composed rows
    // into the tree so later checks can find them.
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun dashboardShowsServerDataAndFailureShowsItsMessage() {
        // Each listed text is scrolled to, which fails if it is absent, so the loop both reveals
        // and checks the cards further down the list.
        start(notice = """{"id":41,"title":"Office closed Friday","message":"Maintenance work.","type":"info","author":"HR Desk"}""").use {
            compose.onNodeWithText("Wednesday, 16 Dec 2026").assertExists()
            listOf("General Shift", "Not Marked", "Punch In", "Office closed Friday", "4.5", "36.5", "Update project timesheet", "Christmas")
                .forEach { scrollTo(it) }
        }
        // The first scenario is already closed when this swap happens, so the relaunch's dashboard
        // request gets the failure reply and must show its message instead of the data.
        routes["dashboard.php"] = """{"success":false,"message":"Session expired, sign in again"}"""
        launch().use { waitForText("Session expired, sign in again") }
    }

    // A 1280dp-wide window makes the list's width cap observable; the measured width goes into the
    // failure message.
    @Config(qualifiers = "w1280dp-h800dp")
    @Test
    fun onAWideScreenTheListKeepsToItsMaximumWidth() {
        start().use {
            val width = compose.onNode(hasScrollAction()).getUnclippedBoundsInRoot().width
            assertTrue("$width", width <= 900.dp)
        }
    }

    @Test
    fun punchInSendsTheLocationAndShowsTheServerNotification() {
        // Grants permission, enables GPS and simulates a non-mock fix at the coordinates the body
        // check below expects.
        gps()
        // Not a "late" title: on Sundays (in India) NotificationHelper relabels those.
        routes["attendance.php?action=punch_in"] = ok("""{"check_in":"09:28:00","status":"present",
            "notification":{"title":"Checked In","message":"You checked in at 09:28 AM. On time.","type":"success","time":"09:28 AM"}}""")
        start().use {
            compose.onNodeWithText("Punch In").performClick()
            waitForText("You checked in at 09:28 AM. On time.")
            // single() also asserts exactly one punch-in request; the body must carry the fix from
            // gps and no QR token field.
            val body = sent("attendance.php?action=punch_in").single().body.readUtf8()
            assertTrue(body, body.contains("\"latitude\":25.1191") && body.contains("\"longitude\":75.8198") && !body.contains("qr_token"))
            // Titles are read from the "android.title" extra, the key that
            // Notification.EXTRA_TITLE names.
            val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            assertTrue(posted.any { it.extras.getString("android.title") == "Checked In" })
        }
    }

    @Test
    fun withoutPermissionOrWithGpsOffNothingIsSent() {
        start().use {
            // This first tap happens before gps grants the permission, so it must send nothing;
            // waitForIdle lets it settle before the provider is switched off.
            compose.onNodeWithText("Punch In").performClick()
            compose.waitForIdle()
            gps(enabled = false)
            compose.onNodeWithText("Punch In").performClick()
            waitForText("GPS is Turned Off")
            assertTrue(sent("attendance.php").isEmpty())
        }
    }

    @Test
    fun dismissingTheNoticeMarksItRead() {
        routes["notifications.php?action=mark_read"] = ok()
        start(notice = """{"id":41,"title":"Office closed Friday","message":"Maintenance work.","type":"info"}""").use {
            scrollTo("Dismiss")
            compose.onNodeWithText("Dismiss").performClick()
            // Waits until the notice title is gone, then checks that the mark-read request carried
            // the notice's id.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Office closed Friday")).fetchSemanticsNodes().isEmpty() }
            assertTrue(sent("notifications.php?action=mark_read").single().body.readUtf8().contains("\"id\":41"))
        }
    }

    @Test
    fun readMarksFollowTheCountAndMarkAllReadClearsIt() {
        routes["notifications.php?action=mark_read"] = ok()
        routes["notifications.php?action=mark_all_read"] = ok()
        start(unread = 3).use {
            // "3" is the unread badge produced by notifs(3).
            waitForText("3")
            compose.onNodeWithContentDescription("Notifications").performClick()
            waitForText("Leave Approved 1")
            // Swapped before the tap so the refetch after marking 51 read reports two unread,
            // which the badge must follow.
            routes["notifications.php"] = notifs(2)
            compose.onNodeWithText("Leave Approved 1").performClick()
            waitForText("2")
            assertTrue(sent("notifications.php?action=mark_read").single().body.readUtf8().contains("\"id\":51"))
            // Set to zero unread before Mark all read, so the badge's "2" must disappear.
            routes["notifications.php"] = notifs(0)
            compose.onNodeWithText("Mark all read").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("2")).fetchSemanticsNodes().isEmpty() }
            assertTrue(sent("notifications.php?action=mark_all_read").size == 1)
        }
    }

    @Test
    fun hrUserSeesHrEntriesAndAnEmployeeDoesNot() {
        // The HR role unlocks the extra entries; tapping Employees leaves Home, which the
        // vanishing HR Management heading confirms.
        start(role = "hr").use {
            listOf("Documents", "Attendance Hub", "Notices & Broadcasts", "Employees").forEach { scrollTo(it) }
            compose.onNodeWithText("Employees").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("HR Management")).fetchSemanticsNodes().isEmpty() }
        }
        // start signs in again as an employee; scrolling to the last card composes the rest of the
        // list, so the absence checks cover all of it.
        start().use {
            scrollTo("Christmas")
            compose.onNodeWithText("HR Management").assertDoesNotExist()
            compose.onNodeWithText("Employees").assertDoesNotExist()
        }
    }
}
