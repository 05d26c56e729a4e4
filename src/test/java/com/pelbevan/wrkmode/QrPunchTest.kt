/*
 * Tests punching in by QR from Home: scan() grants the camera permission, sets up location through
 * gps(), signs in, stubs the home calls and opens the scanner. Instead of a camera, it finds the
 * DecoratedBarcodeView in the view tree and calls BarcodeView's private decode callback through
 * reflection with each token. It returns the still-open scenario once the scanner screen is gone,
 * so each test closes it with use and then checks the punch_in request and the toast.
 */
package com.pelbevan.wrkmode

import android.Manifest
import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class QrPunchTest : AppTest() {
    /**
     * Depth-first search of the view tree for the first DecoratedBarcodeView; null if there is
     * none.
     */
    private fun scanner(v: View): DecoratedBarcodeView? =
        v as? DecoratedBarcodeView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::scanner)

    /** Opens the scanner from Home and feeds [tokens] to its decoder callback, as the camera would. */
    private fun scan(mock: Boolean, vararg tokens: String): ActivityScenario<MainActivity> {
        // Granting CAMERA up front lets the scanner open without a permission prompt.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        gps(mock = mock)
        signIn()
        routes["dashboard.php"] = dashboard()
        routes["notifications.php"] = ok("""{"unread_count":0,"notifications":[]}""")
        return launch().also { scenario ->
            waitForText("Hello, Asha Rao")
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Scan QR to Punch In"))
            compose.onNodeWithText("Scan QR to Punch In").performClick()
            waitForText("Scan Office QR")
            var view: DecoratedBarcodeView? = null
            // Polls the view tree on the main thread until the scanner view is attached.
            compose.waitUntil(10_000) { scenario.onActivity { view = scanner(it.window.decorView) }; view != null }
            // The callback field is private, so it is made accessible to deliver results the way
            // the decoder would.
            val field = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }
            scenario.onActivity {
                tokens.forEach { token ->
                    (field.get(view!!.barcodeView) as BarcodeCallback).barcodeResult(BarcodeResult(Result(token, null, null, BarcodeFormat.QR_CODE), null))
                }
            }
            // The scanner screen closing marks the scan as handled.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Scan Office QR")).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun decodedTokenWithGpsFixPunchesInOnceAndLeavesTheScanner() {
        routes["attendance.php?action=punch_in"] = ok("""{"check_in":"09:28:00","status":"present",
            "notification":{"title":"Checked In","message":"You checked in at 09:28 AM. On time.","type":"success","time":"09:28 AM"}}""")
        // The same token is decoded twice; single() below proves only one punch_in request
        // results.
        scan(false, "QR-HEADOFFICE-7F3A", "QR-HEADOFFICE-7F3A").use {
            val body = sent("attendance.php?action=punch_in").single().body.readUtf8()
            // The body must carry the scanned token and the fix's latitude.
            assertTrue(body, body.contains("\"qr_token\":\"QR-HEADOFFICE-7F3A\"") && body.contains("\"latitude\":25.1191"))
            assertEquals("QR Punch In verified with GPS!", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun mockLocationSendsNothingAndSaysWhy() {
        scan(true, "QR-HEADOFFICE-7F3A").use {
            assertEquals("Mock Location / Fake GPS Detected! Spoofing is strictly prohibited.", ShadowToast.getTextOfLatestToast())
            // With a mock location nothing is sent to attendance.php at all.
            assertTrue(sent("attendance.php").isEmpty())
        }
    }
}
