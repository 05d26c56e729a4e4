/*
 * Tests the profile screen: server data shown, a photo chosen through the system picker then
 * uploaded, sign-out, and document upload on the hr_documents route. Screens are opened with
 * launch(route) after signIn() and answerHome() stub the session and home calls. pick() plays the
 * picker's part: it takes the GET_CONTENT request the app started, backs a content Uri with fixed
 * bytes, and returns that Uri as a successful result. Uploads are checked by reading the multipart
 * body recorded for the endpoint.
 */
package com.pelbevan.wrkmode

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

/**
 * onNode expects exactly one node with a scroll-to-node action on screen; it scrolls that
 * container until a node with the text is in view.
 */
fun AppTest.scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

class ProfileTest : AppTest() {
    // profile_picture is null, so the header is expected to show the initials "AM" instead of an
    // image.
    private val profile = """{"profile":{"name":"Arjun Mehta","email":"employee@example.com","phone":"+91 98290 22222",
        "employee_code":"EMP-001","department":"Engineering","designation":"Software Engineer",
        "date_of_joining":"2023-07-10","profile_picture":null}}"""

    /** Answers the GetContent picker the app opened with a content Uri that reads [bytes]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, type: String, name: String, bytes: ByteArray) {
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Pulls started activities one by one until a GET_CONTENT request appears; once the
            // queue runs out, first throws.
            val request = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            assertEquals(type, request.intent.type)
            val uri = Uri.parse("content://com.example.files/$name")
            // Registering the stream lets the app's contentResolver read the given bytes from the
            // fake Uri.
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The result is handled on the main thread; waiting for idle lets the screen react before
        // the caller continues.
        compose.waitForIdle()
    }

    @Test
    fun profileShowsServerDataAndPickedPhotoGoesUpThenReloads() {
        signIn()
        answerHome()
        routes["profile.php"] = ok(profile)
        routes["upload.php?action=profile_photo"] = ok("""{"profile_picture":"","filename":"p.jpg"}""")
        launch("profile").use { scenario ->
            listOf("Arjun Mehta", "AM", "Software Engineer", "EMP-001").forEach { waitForText(it) }
            // Scrolls down to the joining date row so the rows near it are on screen before they
            // are checked.
            scrollTo("2023-07-10")
            listOf("employee@example.com", "+91 98290 22222", "Engineering").forEach { compose.onNodeWithText(it).assertExists() }
            scrollTo("Change Photo")
            compose.onNodeWithText("Change Photo").performClick()
            pick(scenario, "image/*", "me.jpg", "JPEG-BYTES".toByteArray())
            // Two profile.php calls mean the first load plus the reload after the upload;
            // waitForIdle inside the loop lets the app's coroutines progress.
            compose.waitUntil(10_000) { compose.waitForIdle(); sent("profile.php").size == 2 }
            val body = sent("upload.php?action=profile_photo").single().body.readUtf8()
            // The multipart part must be named photo, carry a filename ending in the picked name
            // and contain the raw bytes.
            assertTrue(body, body.contains("name=\"photo\"; filename=\"") && body.contains("me.jpg\"") && body.contains("JPEG-BYTES"))
            assertEquals("Photo updated successfully!", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun signOutClearsSessionAndShowsLogin() {
        signIn()
        answerHome()
        routes["profile.php"] = ok(profile)
        routes["auth.php?action=logout"] = ok()
        launch("profile").use {
            waitForText("Arjun Mehta")
            scrollTo("Sign Out")
            compose.onNodeWithText("Sign Out").performClick()
            // After sign-out the app returns to the login screen.
            waitForText("Sign In")
            assertNull(runBlocking { session.getToken() })
            assertEquals(1, sent("auth.php?action=logout").size)
        }
    }

    @Test
    fun documentUploadSendsFileTypeAndNameAndListShowsIt() {
        signIn()
        answerHome()
        // The 2048-byte size is expected to render as "2.0 KB" and id_proof as "ID Proof", per the
        // first waited row.
        val passport = """{"id":1,"document_type":"id_proof","document_name":"Passport","file_path":"uploads/a.pdf",
            "file_size":2048,"is_verified":true,"uploaded_at":"2026-12-01 10:00:00"}"""
        routes["upload.php?action=list_documents"] = ok("""{"documents":[$passport]}""")
        routes["upload.php?action=document"] = ok("""{"id":2,"document_name":"Degree Certificate","document_type":"education",
            "file_path":"uploads/b.pdf","is_verified":false}""")
        launch("hr_documents").use { scenario ->
            waitForText("ID Proof • 2.0 KB • 2026-12-01 10:00:00")
            waitForText("Verified")
            // The label is matched in the unmerged tree, where it is its own node.
            compose.onNodeWithText("Upload Document", useUnmergedTree = true).performClick()
            pick(scenario, "*/*", "degree.pdf", "PDF-BYTES".toByteArray())
            waitForText("degree.pdf")
            // Upload is pressed before a type and name are chosen and must send nothing.
            compose.onNodeWithText("Upload").performClick()
            compose.waitForIdle()
            assertTrue(sent("upload.php?action=document").isEmpty())
            compose.onNodeWithText("Education").performClick()
            compose.onNodeWithText("Document Name").performTextInput("Degree Certificate")
            // The list reply is swapped before the real upload so the reload after it returns the
            // new document first; its 9-byte size renders as "9 B".
            routes["upload.php?action=list_documents"] = ok("""{"documents":[{"id":2,"document_type":"education",
                "document_name":"Degree Certificate","file_path":"uploads/b.pdf","file_size":9,"is_verified":false,
                "uploaded_at":"2026-12-16 09:41:00"},$passport]}""")
            compose.onNodeWithText("Upload").performClick()
            waitForText("Education • 9 B • 2026-12-16 09:41:00")
            waitForText("Pending")
            val body = sent("upload.php?action=document").single().body.readUtf8()
            // [\s\S]* spans the line breaks between each part's headers and its content.
            assertTrue(body, Regex("name=\"document\"; filename=\"[^\"]*degree.pdf\"[\\s\\S]*PDF-BYTES").containsMatchIn(body))
            assertTrue(body, Regex("name=\"document_type\"[\\s\\S]*education").containsMatchIn(body))
            assertTrue(body, Regex("name=\"document_name\"[\\s\\S]*Degree Certificate").containsMatchIn(body))
        }
    }
}
