/*
 * Shows a web page inside the app under a top bar with back, reload and open-in-browser actions.
 * AndroidView's factory creates the WebView once and stores it in remembered state, so the top-bar
 * buttons can act on it. Back steps through the page history before leaving the screen, and the
 * external-browser action uses the page currently shown.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.pelbevan.wrkmode.ui.theme.hrPrimary

@Composable
fun HrWebScreen(navController: NavHostController, url: String, title: String) {
    val context = LocalContext.current
    // Null until the factory below runs. Every action handles null, so a tap before creation falls
    // back to the initial url or to plain back navigation.
    val webView = remember { mutableStateOf<WebView?>(null) }

    // Back goes back in WebView history first and pops the navigation stack only when there is no
    // page to return to.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            val view = webView.value
                            if (view != null && view.canGoBack()) view.goBack() else navController.popBackStack()
                        },
                        content = ComposableSingletons.backIcon
                    )
                },
                actions = {
                    IconButton(onClick = { webView.value?.reload() }, content = ComposableSingletons.refreshIcon)
                    IconButton(
                        onClick = {
                            try {
                                // Hands the page the WebView currently shows, or the initial url
                                // if it has none yet, to another app.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webView.value?.url ?: url)))
                            } catch (e: ActivityNotFoundException) {
                                // Thrown when no installed app handles ACTION_VIEW for the
                                // address; a toast is shown instead of crashing.
                                Toast.makeText(context, "No browser found", Toast.LENGTH_SHORT).show()
                            }
                        },
                        content = ComposableSingletons.openInBrowserIcon
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = hrPrimary, titleContentColor = Color.White)
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        AndroidView(
            factory = {
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    // Setting a WebViewClient keeps link navigation inside this view instead of
                    // handing it to a browser.
                    webViewClient = WebViewClient()
                    // The page loads only at creation. With no update block, a new url argument
                    // does not reload the existing view.
                    loadUrl(url)
                    webView.value = this
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        )
    }
}
