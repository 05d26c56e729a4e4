/*
 * Base class for Robolectric UI tests. Each test gets a fresh MockWebServer whose dispatcher
 * records every request and answers from routes, plus a session pointed at that server. Helpers
 * let a test sign in, launch MainActivity and wait for text. Per test, startServer runs first and
 * clears the session; the test then fills routes, optionally calls signIn, and launches;
 * stopServer shuts the server down afterwards. Routes may be replaced mid-test, because the map is
 * read when each request arrives.
 */
package com.pelbevan.wrkmode

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelbevan.wrkmode.data.local.SessionManager
import com.pelbevan.wrkmode.data.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs MainActivity under Robolectric against a MockWebServer that answers each
 * "file.php?action=x" (or "file.php") key from [routes]; unknown calls fail as the backend would.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /** Effects run on the main looper, as AndroidUiDispatcher runs them on a device. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    val server = MockWebServer()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val session by lazy { SessionManager(context) }
    /**
     * Keys are "file.php?action=x" or a bare "file.php". Values are whole JSON bodies, usually
     * built with ok.
     */
    val routes = mutableMapOf<String, String>()
    /**
     * The dispatcher appends on the server's threads while the test reads this list, hence a
     * copy-on-write list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    @Before
    fun startServer() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Granted, so Home's background-optimisation modal stays closed unless a test asks for it.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // Keeps only the last path segment with its query, e.g.
                // "/api/attendance.php?action=history&month=5" gives file "attendance.php" and the
                // key "attendance.php?action=history".
                val path = request.path!!.substringAfterLast('/')
                val file = path.substringBefore('?')
                // Only lowercase letters and underscores are captured as the action, so other
                // characters end the match.
                val action = Regex("action=([a-z_]+)").find(path)?.groupValues?.get(1)
                // An action-specific key wins, then the bare file key, and then a success:false
                // body naming the unmatched path.
                val body = routes[if (action != null) "$file?action=$action" else file] ?: routes[file]
                    ?: """{"success":false,"message":"Unknown call $path"}"""
                return MockResponse().setBody(body).setHeader("Content-Type", "application/json")
            }
        }
        server.start()
        // Blocks so the session is cleared and holds the server's base URL before the test body
        // runs.
        runBlocking {
            session.clearSession()
            session.saveBaseUrl(server.url("/").toString())
        }
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Saves auth for user id 1 with the given role, so the app starts signed in on its next
     * launch.
     */
    fun signIn(role: String = "employee") = runBlocking {
        session.saveAuth("token-1", User(1, "Asha Rao", "asha@example.com", role))
    }

    fun launch(targetRoute: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("target_route", targetRoute))

    /** Answers Home's calls (the start destination when signed in). */
    fun answerHome(role: String = "employee") {
        // The role is spliced into the dashboard's user object so it can match the role given to
        // signIn.
        routes["dashboard.php"] = ok("""{"user":{"id":1,"name":"Asha Rao","email":"asha@example.com","role":"$role"},
            "today_date":"2026-12-16","today_formatted":"Wednesday, 16 Dec 2026",
            "shift":{"name":"General Shift","start_time":"09:30:00","end_time":"18:30:00","is_saturday":false,"is_sunday":false},
            "today_attendance":{"has_punched_in":false,"has_punched_out":false,"status":"not_marked"},
            "metrics":{"present_days":0,"absent_days":0,"pending_tasks":0,"pending_leaves":0},
            "recent_tasks":[],"upcoming_holidays":[],"unread_notice":null,
            "office_location":{"name":"Head Office","latitude":25.1191,"longitude":75.8198,"radius_meters":300}}""")
        routes["notifications.php"] = ok("""{"unread_count":0,"notifications":[]}""")
    }

    /** The requests sent to one "file.php?action=x" key, oldest first. */
    fun sent(key: String) = requests.filter { it.path!!.substringAfterLast('/').startsWith(key) }

    /**
     * Wraps data in the success envelope. Both arguments are spliced in as raw text, so data must
     * already be valid JSON; the default "null" means no data.
     */
    fun ok(data: String = "null", message: String = "OK") = """{"success":true,"message":"$message","data":$data}"""

    /**
     * Waits up to 20 s until any node carries the text, matching exactly unless substring is set.
     */
    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }
}
