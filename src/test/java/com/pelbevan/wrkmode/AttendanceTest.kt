/*
 * Drives the attendance screen end to end. One history record's fields must render, and the
 * selected month chip must match the month the app actually requested. Choosing the previous month
 * must send a new request; when that request fails, the server message appears as a toast, an
 * empty state names the month, and the old record is gone.
 */
package com.pelbevan.wrkmode

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.time.YearMonth
import java.time.format.DateTimeFormatter

class AttendanceTest : AppTest() {
    /**
     * Rebuilds a YearMonth from the year and month query parameters of the index-th history
     * request, oldest first.
     */
    private fun monthOf(index: Int) = sent("attendance.php?action=history")[index].requestUrl!!.let {
        YearMonth.of(it.queryParameter("year")!!.toInt(), it.queryParameter("month")!!.toInt())
    }

    @Test
    fun showsTheMonthsRecordsAndAnotherMonthIsAskedForWithItsFailureShown() {
        signIn()
        answerHome()
        routes["attendance.php?action=history"] = ok("""{"month":12,"year":2026,"history":[{"id":7,"date":"2026-12-15",
            "formatted_date":"Tue, 15 Dec 2026","check_in":"09:47:12","check_out":"17:40:05","status":"half_day",
            "late_minutes":17,"early_departure_minutes":49,"overtime_minutes":0,"working_hours":7.88}]}""")
        val label = DateTimeFormatter.ofPattern("MMM yyyy")
        launch("attendance").use {
            waitForText("Tue, 15 Dec 2026")
            listOf("In 09:47:12", "Out 17:40:05", "Half Day", "17 min", "49 min", "0 min", "7.88 h").forEach {
                compose.onNodeWithText(it, substring = true).assertExists()
            }
            // The month asked for is the one whose chip is selected.
            val shown = monthOf(0)
            compose.onNodeWithText(shown.format(label)).assertIsSelected()

            // The route is replaced before the click, so the next history request fails.
            routes["attendance.php?action=history"] = """{"success":false,"message":"Attendance unavailable"}"""
            val previous = shown.minusMonths(1)
            compose.onNodeWithText(previous.format(label)).performClick()
            waitForText("No attendance records for ${previous.format(label)}")
            // The second history request asked for exactly the previous month.
            assertEquals(previous, monthOf(1))
            assertEquals("Attendance unavailable", ShadowToast.getTextOfLatestToast())
            compose.onNodeWithText("Tue, 15 Dec 2026").assertDoesNotExist()
        }
    }
}
