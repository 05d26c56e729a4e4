/*
 * Exercises the HR leave hub's approve and reject actions. leaves serves two requests whose
 * statuses the test changes by swapping the list route just before each action, so the reload that
 * follows shows the new status. Each step then checks the request body and the toast that carries
 * the server's message. An empty rejection reason must keep the dialog open and send nothing.
 */
package com.pelbevan.wrkmode

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class HrLeavesHubTest : AppTest() {
    /**
     * The first request is a second-half half day; its card must show it that way and not as a
     * first half.
     */
    private fun leaves(first: String, second: String) = ok("""{"leave_types":[],"requests":[
        {"id":7,"leave_type_name":"Sick Leave","start_date":"2026-12-18","end_date":"2026-12-18","total_days":0.5,
         "reason":"Dentist appointment","status":"$first","half_day":true,"half_day_session":"second",
         "applicant_name":"Arjun Mehta","applicant_code":"EMP-001","department_name":"Engineering"},
        {"id":8,"leave_type_name":"Casual Leave","start_date":"2026-12-10","end_date":"2026-12-11","total_days":2,
         "reason":"Family wedding","status":"$second","half_day":false,"half_day_session":null,
         "applicant_name":"Neha Verma","applicant_code":"EMP-002","department_name":"Sales"}]}""")

    @Test
    fun approveAndRejectSendTheirFieldsAndReloadButABlankReasonSendsNothing() {
        signIn("hr")
        answerHome("hr")
        routes["leaves.php?action=list"] = leaves("pending", "pending")
        routes["leaves.php?action=approve"] = ok(message = "Leave request approved")
        routes["leaves.php?action=reject"] = ok(message = "Leave request rejected")
        launch("hr_leaves_hub").use {
            waitForText("Arjun Mehta")
            listOf("EMP-001 · Engineering", "Half Day · Second Half", "2026-12-18 to 2026-12-18 (0.5 day)", "Dentist appointment")
                .forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("Half Day · First Half").assertDoesNotExist()

            routes["leaves.php?action=list"] = leaves("approved", "pending")
            compose.onAllNodesWithText("Approve")[0].performClick()
            // Only a non-selectable node with this text counts, which leaves out any selectable
            // control bearing the same word.
            waitFor(hasText("Approved") and !isSelectable())
            assertEquals("""{"leave_id":7}""", sent("leaves.php?action=approve").single().body.readUtf8())
            assertEquals("Leave request approved", ShadowToast.getTextOfLatestToast())

            // With request 7 approved, only request 8 still has a Reject button.
            compose.onNodeWithText("Reject").performScrollTo().performClick()
            // Matches the dialog's button, not the card's; the interaction is resolved again on
            // each use, so it still works for the second tap.
            val confirm = compose.onNode(hasText("Reject") and hasAnyAncestor(isDialog()))
            confirm.performClick()
            compose.onNodeWithText("Rejection Reason").assertExists()
            assertTrue(sent("leaves.php?action=reject").isEmpty())

            routes["leaves.php?action=list"] = leaves("approved", "rejected")
            compose.onNodeWithText("Rejection Reason").performTextInput(" Year-end release ")
            confirm.performClick()
            waitFor(hasText("Rejected") and !isSelectable())
            // The reason was typed with surrounding spaces and must arrive trimmed.
            assertEquals("""{"leave_id":8,"rejection_reason":"Year-end release"}""", sent("leaves.php?action=reject").single().body.readUtf8())
            assertEquals("Leave request rejected", ShadowToast.getTextOfLatestToast())
        }
    }
}
