/*
 * Tests the employee task list and the HR task hub. Each test stubs tasks.php replies, opens the
 * screen by route and acts on it, then checks the recorded request bodies. It also waits for the
 * list reload that follows each change. waitForCalls drives the main looper while polling, because
 * replies resume there and would otherwise run only when a compose query happens.
 */
package com.pelbevan.wrkmode

import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TasksTest : AppTest() {
    /** The replies resume on the main looper, which only a compose query would otherwise run. */
    private fun waitForCalls(key: String, count: Int) = compose.waitUntil(10_000) {
        // Running queued main-looper work on each poll lets the pending reply handlers execute.
        shadowOf(Looper.getMainLooper()).idle()
        sent(key).size == count
    }

    @Test
    fun listShowsTheServersTasksAndAStatusChangeIsSentThenReloaded() {
        signIn()
        answerHome()
        // The last task lacks priority and status, which Gson leaves null.
        routes["tasks.php?action=list"] = ok("""{"tasks":[
            {"id":1,"title":"Complete onboarding checklist","description":"Finish the remaining onboarding forms.",
             "deadline":"2026-12-31","priority":"high","status":"pending","feedback":null,"rating":null},
            {"id":2,"title":"Update project timesheet","deadline":"2026-12-20","priority":"medium",
             "status":"in_progress","feedback":"Codes fixed, thanks","rating":4},
            {"id":3,"title":"Old expense claim"}]}""")
        // ok(message = ...) stubs a success reply that carries only a message.
        routes["tasks.php?action=update_status"] = ok(message = "Task status updated")
        launch("tasks").use {
            waitForText("Complete onboarding checklist")
            // Labels are derived: priority "high" shows as "High", the deadline gets a "Due "
            // prefix and a rating of 4 shows as "Rating: 4".
            listOf("Finish the remaining onboarding forms.", "Due 2026-12-31", "High", "Update project timesheet",
                "Medium", "Codes fixed, thanks", "Rating: 4").forEach { compose.onNodeWithText(it).assertExists() }
            // The first Completed button belongs to the first task, so the body must name task_id
            // 1.
            compose.onAllNodesWithText("Completed")[0].performClick()
            // Two list calls mean the first load plus the reload after the status change.
            waitForCalls("tasks.php?action=list", 2)
            val body = sent("tasks.php?action=update_status").single().body.readUtf8()
            assertTrue(body, body.contains("\"task_id\":1") && body.contains("\"status\":\"completed\""))
            waitForText("Complete onboarding checklist") // the reloaded list replaces the spinner
            // Scrolling fails if the third task, with null priority and status, was not rendered.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Old expense claim"))
        }
    }

    @Test
    fun hubCreatesATaskWithItsFourFieldsAndABlankTitleSendsNothing() {
        // Signs in with the hr role, which the hub route is opened under.
        signIn("hr")
        answerHome("hr")
        routes["tasks.php?action=list"] = ok("""{"tasks":[]}""")
        routes["tasks.php?action=create"] = ok(message = "Task created")
        launch("hr_tasks_hub").use {
            waitForText("No tasks found")
            compose.onNodeWithText("New Task", useUnmergedTree = true).performClick()
            compose.onNodeWithText("Description").performTextInput("Collect the Q4 receipts")
            // Create with only a description filled must send nothing, because the title is blank.
            compose.onNodeWithText("Create").performClick()
            compose.waitForIdle()
            assertTrue(sent("tasks.php?action=create").isEmpty())

            compose.onNodeWithText("Title").performTextInput("Quarterly audit")
            compose.onNodeWithText("Deadline (YYYY-MM-DD)").performTextInput("2027-01-15")
            // performScrollTo brings the High option into view before clicking it.
            compose.onNodeWithText("High").performScrollTo().performClick()
            compose.onNodeWithText("Create").performClick()
            waitForCalls("tasks.php?action=list", 2)
            val body = sent("tasks.php?action=create").single().body.readUtf8()
            // Exact equality pins the field order and the absence of any extra fields in the
            // create body.
            assertEquals("""{"title":"Quarterly audit","description":"Collect the Q4 receipts","deadline":"2027-01-15","priority":"high"}""", body)
        }
    }
}
