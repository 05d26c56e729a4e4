/*
 * Covers the HR settings screen and the portal web pages. save fills in the office latitude,
 * longitude and radius and submits them. Sign-out must drop the stored token and land on the login
 * screen. The web tests find the activity's WebView by walking its view tree, and saved values are
 * checked by launching the screen a second time.
 */
package com.pelbevan.wrkmode

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import com.pelbevan.wrkmode.ui.navigation.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HrSettingsTest : AppTest() {
    /**
     * The closing waitForIdle lets the save finish so its toast can be read straight after.
     */
    private fun save(lat: String, lng: String, radius: String) {
        compose.onNodeWithText("Office Lat").performTextReplacement(lat)
        compose.onNodeWithText("Office Lng").performTextReplacement(lng)
        compose.onNodeWithText("Radius (m)").performTextReplacement(radius)
        scrollTo("Save Portal Configurations")
        compose.onNodeWithText("Save Portal Configurations").performClick()
        compose.waitForIdle()
    }

    @Test
    fun savedValuesShowOnNextOpenAndNonNumberIsRefused() {
        signIn("hr")
        answerHome("hr")
        launch("hr_settings").use {
            waitForText("25.1191")
            waitForText("300")
            save("26.5", "76.25", "150")
            assertEquals("Portal configurations saved", ShadowToast.getTextOfLatestToast())
            // The refused save comes after the valid one, so the relaunch below proves the valid
            // values were kept and the refused ones dropped.
            save("north", "76.25", "150")
            assertEquals("Latitude, longitude and radius must be numbers", ShadowToast.getTextOfLatestToast())
        }
        launch("hr_settings").use {
            listOf("26.5", "76.25", "150").forEach { waitForText(it) }
        }
    }

    @Test
    fun signOutClearsSessionAndShowsLogin() {
        signIn("hr")
        answerHome("hr")
        routes["auth.php?action=logout"] = ok()
        launch("hr_settings").use {
            waitForText("HR Portal Settings")
            scrollTo("Sign Out of HR Administrator Portal")
            compose.onNodeWithText("Sign Out of HR Administrator Portal").performClick()
            waitForText("Sign In")
            // getToken is called inside runBlocking so the test can read its result directly.
            assertNull(runBlocking { session.getToken() })
        }
    }

    /**
     * Depth-first search: returns the view itself when it is a WebView, otherwise the first
     * WebView found among its children, or null.
     */
    private fun View.findWebView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    private fun webView(scenario: ActivityScenario<MainActivity>): WebView? {
        var view: WebView? = null
        // onActivity runs the block before returning, so view is set by the time it is returned.
        scenario.onActivity { view = it.window.decorView.findWebView() }
        return view
    }

    @Test
    fun hrEntryOpensItsPortalPageInTheWebView() {
        signIn("hr")
        answerHome("hr")
        launch("hr_employees").use { scenario ->
            val url = server.url("/hr_employees.php").toString()
            // Polls until the WebView has loaded the server's page for this route.
            compose.waitUntil(10_000) { webView(scenario)?.let { shadowOf(it).lastLoadedUrl } == url }
            compose.onNodeWithContentDescription("Open in External Browser").performClick()
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                // Pulls started intents until the first view intent; first throws if none was
                // started.
                val opened = generateSequence { shadow.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
                assertEquals(url, opened.dataString)
            }
            compose.onNodeWithContentDescription("Back").performClick()
            // Going back must remove the WebView from the window.
            compose.waitUntil(10_000) { webView(scenario) == null }
        }
    }

    @Test
    fun webRouteKeepsUrlQueryAndTitleSpaces() {
        signIn("hr")
        answerHome("hr")
        val url = "https://portal.example/payslip.php?month=3&year=2026&q=a+b"
        // The route carries a URL with its own query separators and a title with an ampersand and
        // a space; both must come out unchanged.
        launch(Screen.hrWebRoute(url, "Pay & Tax")).use { scenario ->
            waitForText("Pay & Tax")
            assertEquals(url, shadowOf(webView(scenario)).lastLoadedUrl)
        }
    }
}
