package com.pelbevan.wrkmode

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelbevan.wrkmode.data.local.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the README's start command runs it. Starts MainActivity under Robolectric against
 * the server in -Dserver (saved through SessionManager.saveBaseUrl, as the login screen's dialog
 * saves it), signs in with -Demail/-Dpassword through the login screen, opens -Droute as a
 * notification's target_route, clicks each text of -Dclick (comma-separated) in turn, then prints
 * the texts on the screen and writes target/screenshot.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h640dp-xhdpi")
class RunApp {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Robolectric starts no content provider, so androidx.startup's WorkManager initialisation
        // doesn't run: the launcher gives the app WorkManager's test instance in its place.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val session = SessionManager(context)
        runBlocking { session.saveBaseUrl(System.getProperty("server") ?: "http://127.0.0.1:8080/") }
        val intent = android.content.Intent(context, MainActivity::class.java)
            .putExtra("target_route", System.getProperty("route")?.ifBlank { null })
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            settle()
            val email = System.getProperty("email").orEmpty()
            if (email.isNotBlank()) {
                compose.onAllNodesWithText("Email").onFirst().performTextInput(email)
                compose.onAllNodesWithText("Password").onFirst().performTextInput(System.getProperty("password").orEmpty())
                compose.onAllNodesWithText("Sign In").onFirst().performClick()
                settle()
            }
            System.getProperty("click").orEmpty().split(',').filter { it.isNotBlank() }.forEach { text ->
                compose.waitUntil(10_000) { compose.onAllNodes(hasText(text.trim())).fetchSemanticsNodes().isNotEmpty() }
                compose.onAllNodes(hasText(text.trim())).onFirst().performClick()
                settle()
            }
            println("---- texts on screen ----")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
                fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                    val texts = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                    texts.filter { it.isNotBlank() }.forEach { println(it) }
                    node.children.forEach(::walk)
                }
                walk(root)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File(System.getProperty("screenshot") ?: "target/screenshot.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("---- screenshot: ${out.absolutePath}")
            }
        }
    }

    /** Lets network calls and animations finish. */
    private fun settle() {
        repeat(20) {
            Thread.sleep(150)
            compose.waitForIdle()
        }
    }
}
