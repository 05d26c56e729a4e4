/*
 * Drives the login screen end to end: each test stubs server replies in routes, keyed by endpoint
 * and query, and launches MainActivity. It then types into fields found by their visible text and
 * checks both the UI and the requests recorded by sent(). What the app persisted is read back
 * through session, such as the token, the user's role or the stored base URL. Each launch is
 * closed with use, so the activity is torn down before the next launch or the checks that follow
 * it.
 */
package com.pelbevan.wrkmode

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.util.logging.Level
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import java.util.logging.StreamHandler

class LoginTest : AppTest() {
    /**
     * Embedded in the login reply below; its role field is what the second test expects getUser()
     * to return.
     */
    private val user = """{"id":2,"name":"Ravi Kumar","email":"ravi@example.com","role":"employee"}"""

    @Test
    fun withoutTokenOpensLoginAndWithTokenOpensHome() {
        launch().use {
            waitForText("Sign In")
        }
        // signIn() stores a session between the two launches, so only the second launch should
        // skip the login screen.
        signIn()
        launch().use {
            // Waits for composition before asserting absence, since an absence check made before
            // the first frame would pass trivially.
            compose.waitForIdle()
            compose.onNodeWithText("Sign In").assertDoesNotExist()
        }
    }

    @Test
    fun goodCredentialsStoreTokenAndUser() {
        // The reply carries both the token and the user object, which are the two values the app
        // is expected to persist.
        routes["auth.php?action=login"] = ok("""{"token":"abc123","user":$user}""", "Welcome")
        // OkHttp logs through java.util.logging off Android; neither the password nor the token may reach the log.
        val log = ByteArrayOutputStream()
        val handler = StreamHandler(log, SimpleFormatter())
        // Logging is raised to INFO on the OkHttp logger so request lines reach the captured
        // stream.
        val okHttpLogger = Logger.getLogger("okhttp3.OkHttpClient").apply { level = Level.INFO; addHandler(handler) }
        launch().use {
            waitForText("Sign In")
            compose.onNodeWithText("Email").performTextInput("ravi@example.com")
            compose.onNodeWithText("Password").performTextInput("secret")
            compose.onNodeWithText("Sign In").performClick()
            // Leaving the login screen is detected by its Server Settings entry disappearing.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Server Settings").fetchSemanticsNodes().isEmpty() }
            assertEquals("abc123", runBlocking { session.getToken() })
            assertEquals("employee", runBlocking { session.getUser() }?.role)
            // single() fails if the login call was sent zero times or more than once.
            val body = sent("auth.php?action=login").single().body.readUtf8()
            assertTrue(body, body.contains("\"email\":\"ravi@example.com\"") && body.contains("\"password\":\"secret\""))
        }
        // StreamHandler buffers its output, so without flush the captured log could still be empty
        // at the check below.
        handler.flush()
        // Removing the handler and nulling the level makes the logger inherit from its parent
        // again, so other tests log as before.
        okHttpLogger.apply { removeHandler(handler); level = null }
        // Requiring "auth.php" in the log proves the request was logged at all, so the absence of
        // password and token cannot pass on an empty log.
        assertTrue(log.toString(), "auth.php" in log.toString() && "secret" !in log.toString() && "abc123" !in log.toString())
    }

    @Test
    fun badCredentialsShowServerMessageAndEmptyFieldsSendNothing() {
        routes["auth.php?action=login"] = """{"success":false,"message":"Invalid email or password"}"""
        launch().use {
            waitForText("Sign In")
            // Clicking with both fields empty must stop at the client-side message, before any
            // network call.
            compose.onNodeWithText("Sign In").performClick()
            waitForText("Enter your email and password.")
            assertTrue(sent("auth.php").isEmpty())
            compose.onNodeWithText("Email").performTextInput("ravi@example.com")
            compose.onNodeWithText("Password").performTextInput("wrong")
            compose.onNodeWithText("Sign In").performClick()
            // The server's message is shown as given.
            waitForText("Invalid email or password")
        }
    }

    @Test
    fun savedServerAddressIsWhereTheNextCallGoes() {
        // A second server separate from the harness's, with one queued reply, proves the call
        // follows the saved address.
        val other = okhttp3.mockwebserver.MockWebServer()
        other.enqueue(okhttp3.mockwebserver.MockResponse().setBody("""{"success":false,"message":"Other server"}"""))
        other.start()
        launch().use {
            waitForText("Sign In")
            compose.onNodeWithText("Server Settings").performClick()
            waitForText("Server URL")
            compose.onNodeWithText("Server URL").performTextReplacement(other.url("/hr").toString())
            compose.onNodeWithText("Save").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Server URL").fetchSemanticsNodes().isEmpty() }
            assertEquals(other.url("/hr/api/").toString(), runBlocking { session.getBaseUrl() })
            compose.onNodeWithText("Email").performTextInput("ravi@example.com")
            compose.onNodeWithText("Password").performTextInput("pw")
            compose.onNodeWithText("Sign In").performClick()
            waitForText("Other server")
            // The recorded path keeps the /hr/api/ prefix in front of the endpoint and query.
            assertEquals("/hr/api/auth.php?action=login", other.takeRequest().path)
        }
        other.shutdown()
    }
}
