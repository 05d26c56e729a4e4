/*
 * Keeps three white Material icon composables (open in browser, back, refresh) as shared lambdas,
 * each passing its own content description.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Because this is an object, each lambda is created once and reused rather than rebuilt on every
 * recomposition.
 */
internal object ComposableSingletons {
    /**
     * The second argument is the content description, which accessibility services read aloud.
     */
    val openInBrowserIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.OpenInBrowser,
            "Open in External Browser",
            tint = Color.White
        )
    }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Refresh", tint = Color.White)
    }
}
