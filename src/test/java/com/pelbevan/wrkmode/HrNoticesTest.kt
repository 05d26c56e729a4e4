/*
 * Tests the HR notices screen. answers registers a notifications reply holding one notice entry
 * and one leave entry, plus the recipient list used for one-person broadcasts, and openAsHr keeps
 * that reply in place. Broadcasts post to create_notice and are checked through their recorded
 * bodies and toasts. Deleting posts to delete_notice, after which the list must fall back to its
 * empty text.
 */
package com.pelbevan.wrkmode

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "h800dp")
class HrNoticesTest : AppTest() {
    @Before
    fun answers() {
        // Only the entry whose related_entity is notice belongs on this screen; its
        // related_entity_id, 10, is what delete sends, not the notification's own id 11.
        routes["notifications.php"] = ok("""{"unread_count":1,"notifications":[
            {"id":11,"user_id":1,"title":"Office closed Friday","message":"Maintenance work.","type":"info","related_entity":"notice","related_entity_id":10},
            {"id":12,"user_id":1,"title":"Leave Approved","message":"Your leave was approved.","type":"success","related_entity":"leave","related_entity_id":3}]}""")
        routes["notifications.php?action=get_recipients"] = ok("""{"recipients":[{"user_id":2,"profile_id":2,"code":"EMP-001","name":"Arjun Mehta",
            "user_type":"employee","designation":"Software Engineer","department":"Engineering"}]}""")
    }

    private val broadcast = "notifications.php?action=create_notice"
    private fun broadcasts() = sent(broadcast)

    @Test
    fun broadcastsToEveryoneAndToOnePersonSendTheirFieldsAndABlankMessageSendsNothing() {
        // The second argument becomes the toast text the test waits for.
        routes[broadcast] = ok("""{"notice_id":14,"recipients":4}""", "Notice sent to 4 recipient(s)")
        openAsHr("hr_notices").use {
            waitForText("Office closed Friday")
            compose.onNodeWithText("Leave Approved").assertDoesNotExist()

            compose.onNodeWithText("Title").performTextInput("Town hall")
            compose.onNodeWithText("Broadcast Notice").performClick()
            compose.waitForIdle()
            // With no message typed, the check fails before sending, and only a toast appears.
            assertEquals("Title and message are required", ShadowToast.getTextOfLatestToast())
            assertTrue(broadcasts().isEmpty())

            compose.onNodeWithText("Message").performTextInput("All hands at 4 PM.")
            compose.onNodeWithText("Warning").performClick()
            compose.onNodeWithText("Broadcast Notice").performClick()
            waitForSent(broadcast, 1)
            // With no one chosen, the target is all and the author is fixed.
            assertEquals("""{"title":"Town hall","message":"All hands at 4 PM.","type":"warning","target":"all","author":"HR Management"}""",
                broadcasts().last().body.readUtf8())
            compose.waitUntil(10_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Notice sent to 4 recipient(s)" }

            // performTextInput appends, so these checks pass only if the successful broadcast
            // cleared the form.
            compose.onNodeWithText("Title").performTextInput("Appraisal")
            compose.onNodeWithText("Message").performTextInput("Meet me at 11.")
            compose.onNodeWithText("Urgent").performClick()
            compose.onNodeWithText("One Person").performClick()
            compose.onNodeWithText("Recipient: Choose").performClick()
            compose.onNodeWithText("Arjun Mehta · EMP-001 · Software Engineer").performClick()
            compose.onNodeWithText("Broadcast Notice").performClick()
            waitForSent(broadcast, 2)
            val body = broadcasts().last().body.readUtf8()
            // Choosing One Person replaces target all with the chosen recipient's id and user
            // type.
            listOf(""""title":"Appraisal"""", """"message":"Meet me at 11."""", """"type":"urgent"""", """"target_user_id":2""",
                """"target_user_type":"employee"""").forEach { assertTrue(body, body.contains(it)) }
        }
    }

    @Test
    fun deleteSendsTheNoticeIdAndTheListDropsIt() {
        routes["notifications.php?action=delete_notice"] = ok(message = "Notice deleted")
        openAsHr("hr_notices").use {
            waitForText("Office closed Friday")
            compose.onNodeWithContentDescription("Delete").performClick()
            // Waits for the card to go before checking the request that removed it.
            compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Office closed Friday")).fetchSemanticsNodes().isEmpty() }
            assertEquals("""{"id":10}""", sent("notifications.php?action=delete_notice").single().body.readUtf8())
            waitForText("No notices yet")
        }
    }
}
