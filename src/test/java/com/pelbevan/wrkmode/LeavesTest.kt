/*
 * Tests the employee leaves screen. leaves builds the list reply from two fixed leave types and
 * any requests given. Each test launches the screen, acts on it, and checks both what is shown and
 * the recorded cancel or apply request. waitFor, shared with other test classes, idles the main
 * looper on each poll so that replies reach the UI. The list route is swapped before each action
 * that reloads it, so the reload shows the request in its new state.
 */
package com.pelbevan.wrkmode

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Waits for a node; the replies resume on the main looper, which a compose query alone may leave unrun. */
internal fun AppTest.waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
    // The reply is handled on the main looper, which this idle runs before the tree is queried.
    shadowOf(Looper.getMainLooper()).idle()
    compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
}

class LeavesTest : AppTest() {
    /**
     * Casual Leave has used 3 of 12 days, shown as 3.0/12; Sick Leave has all 10 days remaining,
     * shown as 10.0.
     */
    private val types = """[{"id":1,"name":"Casual Leave","max_days_per_year":12,"used_days":3,"remaining_days":9},
        {"id":2,"name":"Sick Leave","max_days_per_year":10,"used_days":0,"remaining_days":10}]"""

    /**
     * The id doubles as the last digit of the day, giving each request its own one-day span.
     */
    private fun request(id: Int, type: String, reason: String, status: String) =
        """{"id":$id,"leave_type_name":"$type","start_date":"2025-03-1$id","end_date":"2025-03-1$id","total_days":1,"reason":"$reason","status":"$status"}"""

    private fun leaves(vararg requests: String) = ok("""{"leave_types":$types,"requests":[${requests.joinToString()}]}""")

    @Before
    fun home() {
        answerHome()
        signIn()
    }

    private fun showOnly(chip: String, shown: String, vararg hidden: String) {
        // Matches only the selectable chip, so the same word in a card's status is not tapped.
        compose.onNode(hasText(chip) and isSelectable()).performClick()
        waitForText(shown)
        hidden.forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    /**
     * Starts from an empty list, whose empty text names the All filter, and returns the scenario
     * with the dialog open for use.
     */
    private fun openApplyDialog() = run {
        routes["leaves.php?action=list"] = leaves()
        routes["leaves.php?action=apply"] = ok(message = "Leave request submitted")
        launch("leaves").also {
            waitForText("No All leave requests found")
            compose.onNodeWithText("Apply Leave", useUnmergedTree = true).performClick()
            waitForText("Select Leave Category")
        }
    }

    // Tall enough that the pending card's button is clear of the FAB.
    @Config(qualifiers = "w400dp-h800dp")
    @Test
    fun typesAndRequestsShowEachChipFiltersAndCancelSendsTheId() {
        // There is one request per status, so each chip should leave exactly one visible.
        routes["leaves.php?action=list"] = leaves(
            request(3, "Casual Leave", "Family wedding", "pending"),
            request(2, "Sick Leave", "Fever", "approved"),
            request(1, "Casual Leave", "Road trip", "rejected"),
        )
        routes["leaves.php?action=cancel"] = ok(message = "Leave request cancelled")
        launch("leaves").use {
            waitForText("Family wedding")
            compose.onNodeWithText("3.0/12").assertExists()
            compose.onNodeWithText("10.0").assertExists()
            showOnly("Pending", "Family wedding", "Fever", "Road trip")
            showOnly("Approved", "Fever", "Family wedding", "Road trip")
            showOnly("Rejected", "Road trip", "Family wedding", "Fever")
            // All shows every request; hidden is empty here, so the remaining card is checked on
            // the next line.
            showOnly("All", "Fever")
            compose.onNodeWithText("Family wedding").assertExists()

            // Set before the tap so the reload after cancelling shows the request as cancelled.
            routes["leaves.php?action=list"] = leaves(request(3, "Casual Leave", "Family wedding", "cancelled"))
            compose.onNodeWithText("Cancel Request").performClick()
            waitFor(hasText("Cancelled"))
            assertEquals("""{"leave_id":3}""", sent("leaves.php?action=cancel").single().body.readUtf8())
            assertEquals("Leave request cancelled", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun applyingSendsTheFieldsAndReloadsButABlankReasonSendsNothing() {
        openApplyDialog().use {
            // Nothing is filled in, so the dialog stays open and no request goes out.
            compose.onNodeWithText("Submit").performClick()
            compose.onNodeWithText("Select Leave Category").assertExists()
            assertTrue(sent("leaves.php?action=apply").isEmpty())

            // Sick Leave is type 2, which the body must carry as leave_type_id.
            compose.onNode(hasText("Sick Leave") and isSelectable()).performClick()
            compose.onNodeWithText("Start Date (YYYY-MM-DD)").performTextReplacement("2025-04-01")
            compose.onNodeWithText("End Date (YYYY-MM-DD)").performTextReplacement("2025-04-01")
            // The half-day switch is the only toggleable node; turning it on brings up the session
            // choice.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.onNodeWithText("Second Half").performScrollTo().performClick()
            compose.onNodeWithText("Reason").performTextInput(" Dentist ")
            routes["leaves.php?action=list"] = leaves(request(4, "Sick Leave", "Dentist", "pending"))
            compose.onNodeWithText("Submit").performClick()
            waitFor(hasText("Dentist"))
            // Half day is sent as 1, and the reason arrives without the spaces typed around it.
            assertEquals(
                """{"leave_type_id":2,"start_date":"2025-04-01","end_date":"2025-04-01","reason":"Dentist","half_day":1,"half_day_session":"second"}""",
                sent("leaves.php?action=apply").single().body.readUtf8()
            )
            assertEquals("Leave request submitted", ShadowToast.getTextOfLatestToast())
        }
    }

    // Arabic (Egypt) writes dates in Arabic-Indic digits; the server reads ASCII ones.
    @Config(qualifiers = "ar-rEG")
    @Test
    fun theDefaultDatesGoInAsciiDigitsWhateverTheLocale() {
        openApplyDialog().use {
            // Only the reason is typed; the dates are whatever the dialog filled in itself.
            compose.onNodeWithText("Reason").performTextInput("Dentist")
            compose.onNodeWithText("Submit").performClick()
            waitForSent("leaves.php?action=apply", 1)
            val body = sent("leaves.php?action=apply").single().body.readUtf8()
            // Those default dates must appear in ASCII digits in the body.
            assertTrue(body, body.contains(""""start_date":"2026-12-16","end_date":"2026-12-16""""))
        }
    }
}
