/*
 * Checks the HR attendance screen against canned list replies. openAsHr signs in as HR and
 * launches a route, and each test then reads the query parameters of the recorded list requests
 * and the bodies of the action requests. Every filter change and every successful delete, remark
 * or mark sends one more list request, so the tests count loads with waitForSent and reloaded to
 * tie each request to its step. record is the one attendance row most tests serve; list wraps it
 * with summary counts and the people the Person picker offers, and day predicts the local dates
 * the screen asks for.
 */
package com.pelbevan.wrkmode

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Signs in as HR and opens [route] over Home, answering what Home loads. */
fun AppTest.openAsHr(route: String) = run {
    signIn("hr")
    // A notifications reply the test set beforehand is saved and put back after answerHome, so
    // that reply is served whatever answerHome registers under the same key.
    val notifications = routes["notifications.php"]
    answerHome("hr")
    notifications?.let { routes["notifications.php"] = it }
    launch(route)
}

/** Waits until [key] has had [count] requests; idling lets the main looper run the effects that send them. */
fun AppTest.waitForSent(key: String, count: Int) = compose.waitUntil(10_000) { compose.waitForIdle(); sent(key).size >= count }

/**
 * A taller window keeps the screen's controls on screen so they can be tapped without scrolling.
 */
@Config(qualifiers = "h800dp")
class HrAttendanceTest : AppTest() {
    /**
     * The served late and overtime figures agree with the times: check-in at 09:47 against a 09:30
     * start is 17 minutes, and check-out at 18:40 against 18:30 is 10.
     */
    private val record = """{"id":41,"user_id":2,"user_type":"employee","display_user_type":"Employee","full_name":"Arjun Mehta",
        "user_identifier":"EMP-001","date":"2026-03-02","formatted_date":"Mon, 02 Mar 2026","status":"late","shift_name":"General Shift",
        "shift_start":"09:30:00","shift_end":"18:30:00","check_in":"09:47:00","check_in_formatted":"09:47 AM","check_in_latitude":12.9716,
        "check_in_longitude":77.5946,"check_out":"18:40:00","check_out_formatted":"06:40 PM","calculated_late":17,"calculated_overtime":10,
        "calculated_early":0,"remarks":"Traffic"}"""

    /**
     * The summary numbers surface as the counts the first test asserts, and individuals supplies
     * the single entry the Person picker lists.
     */
    private fun list(records: String) = ok("""{"summary":{"total":9,"present":5,"late":2,"absent":1,"on_leave":1},"records":[$records],
        "individuals":[{"user_id":2,"user_type":"employee","name":"Arjun Mehta","identifier":"EMP-001"}]}""")

    /**
     * Formats the device's current date moved by offset days, so day(0) is today and day(-1) is
     * yesterday, in the yyyy-MM-dd form the screen sends as daily_date.
     */
    private fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)

    private val list = "hr_attendance.php?action=list"
    private fun loads() = sent(list)
    /**
     * Reads one query parameter from a recorded request's URL, giving null when the parameter is
     * absent.
     */
    private fun RecordedRequest.q(name: String) = requestUrl!!.queryParameter(name)
    /** Each success reloads the list, which shows the records again once the [count]th load is answered. */
    private fun reloaded(count: Int) {
        waitForSent(list, count)
        waitForText("Arjun Mehta")
    }
    /**
     * Reads only the latest request under key, because earlier steps may have sent to the same
     * action.
     */
    private fun body(key: String) = sent(key).last().body.readUtf8()

    @Test
    fun loadingSendsTheFiltersAndShowsRecordsAndCounts() {
        routes[list] = list(record)
        openAsHr("hr_attendance_manage").use {
            waitForText("Arjun Mehta")
            listOf("EMP-001 · Employee", "Mon, 02 Mar 2026 · General Shift (09:30–18:30)", "In: 09:47 AM   Out: 06:40 PM",
                "Late 17 min · OT 10 min · Early 0 min", "Remarks: Traffic", "9", "5", "2").forEach { compose.onNodeWithText(it).assertExists() }
            // The first load must default to all user types, a daily range and today's date.
            loads().single().let { assertEquals(listOf("all", "daily", day(0)), listOf(it.q("filter_user_type"), it.q("date_range"), it.q("daily_date"))) }

            compose.onNodeWithText("Interns").performClick()
            waitForSent(list, 2)
            assertEquals("intern", loads().last().q("filter_user_type"))
            compose.onNodeWithText("Monthly").performClick()
            waitForSent(list, 3)
            val now = Calendar.getInstance()
            // Calendar.MONTH counts from zero, hence the +1: in March it returns 2 and the request
            // must carry 3.
            loads().last().let { assertEquals(listOf("monthly", "${now.get(Calendar.MONTH) + 1}", "${now.get(Calendar.YEAR)}"), listOf(it.q("date_range"), it.q("month"), it.q("year"))) }
            compose.onNodeWithText("Person: Everyone").performClick()
            compose.onNodeWithText("Arjun Mehta (EMP-001)").performClick()
            waitForSent(list, 4)
            loads().last().let { assertEquals(listOf("2", "employee"), listOf(it.q("user_id"), it.q("user_type"))) }
            // Choosing Range reloads at once, as the fifth load, before any dates are entered;
            // Apply then sends the sixth with the typed bounds.
            compose.onNodeWithText("Range").performClick()
            waitForSent(list, 5)
            compose.onNodeWithText("From").performTextReplacement("2026-02-01")
            compose.onNodeWithText("To").performTextReplacement("2026-02-28")
            compose.onNodeWithText("Apply").performClick()
            waitForSent(list, 6)
            loads().last().let { assertEquals(listOf("range", "2026-02-01", "2026-02-28"), listOf(it.q("date_range"), it.q("start_date"), it.q("end_date"))) }
        }
    }

    @Test
    fun anEmptyDailyLoadStepsBackToYesterdayOnce() {
        routes[list] = list("")
        openAsHr("hr_attendance_manage").use {
            // The empty reply makes the screen retry with yesterday, whose date it then shows.
            waitForText(day(-1))
            waitForSent(list, 2)
            // Gives any further retry time to be sent, so the next check proves the step back
            // happens only once even though the second reply is also empty.
            repeat(3) { Thread.sleep(200); compose.waitForIdle() }
            assertEquals(listOf(day(0), day(-1)), loads().map { it.q("daily_date") })
            waitForText("No attendance records found")
        }
    }

    @Test
    fun deleteRemarkAndEditSendTheirIdsAndANewMarkSendsNone() {
        routes[list] = list(record)
        routes["hr_attendance.php?action=delete"] = ok(message = "Attendance record deleted")
        routes["hr_attendance.php?action=add_remark"] = ok(message = "Remark saved")
        routes["hr_attendance.php?action=mark"] = ok(message = "Attendance updated")
        openAsHr("hr_attendance_manage").use {
            waitForText("Arjun Mehta")
            // The icon opens a confirmation, and the button with the same text confirms it.
            compose.onNodeWithContentDescription("Delete").performClick()
            compose.onNodeWithText("Delete").performClick()
            waitForSent("hr_attendance.php?action=delete", 1)
            assertEquals("""{"attendance_id":41}""", body("hr_attendance.php?action=delete"))
            // Each successful action is followed by a reload, so the expected load count rises by
            // one per step: 2, 3, 4, 5.
            reloaded(2)

            compose.onNodeWithContentDescription("Remark").performClick()
            compose.onNodeWithText("Remark").performTextReplacement("Left early with approval")
            compose.onNodeWithText("Save").performClick()
            waitForSent("hr_attendance.php?action=add_remark", 1)
            assertEquals("""{"attendance_id":41,"remark":"Left early with approval"}""", body("hr_attendance.php?action=add_remark"))
            reloaded(3)

            compose.onNodeWithContentDescription("Edit").performClick()
            compose.onNodeWithText("Check-out").performTextReplacement("19:00")
            compose.onNodeWithText("Save").performClick()
            waitForSent("hr_attendance.php?action=mark", 1)
            // Only check-out was changed, so the body must still carry the row's other values,
            // with check-in cut to hours and minutes, plus the id of the row being edited.
            val edit = body("hr_attendance.php?action=mark")
            listOf(""""user_id":2""", """"user_type":"employee"""", """"date":"2026-03-02"""", """"status":"late"""", """"check_in":"09:47"""",
                """"check_out":"19:00"""", """"remarks":"Traffic"""", """"edit_attendance_id":41""").forEach { assertTrue(edit, edit.contains(it)) }
            reloaded(4)

            // The label is looked up in the unmerged tree, where it is a node of its own.
            compose.onNodeWithText("Mark Attendance", useUnmergedTree = true).performClick()
            compose.onNodeWithText("Person: Choose").performClick()
            compose.onNodeWithText("Arjun Mehta (EMP-001)").performClick()
            compose.onNodeWithText("Check-in").performTextInput("09:05")
            compose.onNodeWithText("Save").performClick()
            waitForSent("hr_attendance.php?action=mark", 2)
            val mark = body("hr_attendance.php?action=mark")
            assertTrue(mark, mark.contains(""""check_in":"09:05"""") && mark.contains(""""status":"present""""))
            // A new mark has no row behind it, so it must carry no edit id, and its status
            // defaults to present.
            assertFalse(mark, mark.contains("edit_attendance_id"))
            reloaded(5)

            // Robolectric's geocoder finds no address here, so the coordinates stand in for it.
            compose.onNodeWithContentDescription("Location").performClick()
            waitForText("Lat: 12.9716, Lng: 77.5946")
        }
    }

    @Test
    fun aGeocoderFailureShowsTheGpsText() {
        // A latitude out of range makes the geocoder throw, as it does on a device.
        routes[list] = list(record.replace("12.9716", "112.9716"))
        openAsHr("hr_attendance_manage").use {
            waitForText("Arjun Mehta")
            compose.onNodeWithContentDescription("Location").performClick()
            // The fallback prints the coordinates to five decimals, unlike the four-decimal text
            // shown when no address is found.
            waitForText("GPS: 112.97160, 77.59460")
        }
    }
}
