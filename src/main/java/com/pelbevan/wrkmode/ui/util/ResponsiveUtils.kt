/*
 * Turns the current configuration and display insets into one ResponsiveWindowInfo snapshot for
 * layout choices, and offers a container that caps content width. rememberResponsiveWindowInfo
 * sorts width and height into WindowSizeClass buckets and measures the widest side inset. It then
 * derives grid size, maximum width and paddings inside a remember block keyed on those inputs.
 * ResponsiveContainer takes a maximum width, which a caller may fill from contentMaxWidth.
 */
package com.pelbevan.wrkmode.ui.util

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.waterfall
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Utilidades responsivas para adapatar la UI a diferentes tamaños y formas de pantalla.
 */

@Composable
fun rememberResponsiveWindowInfo(): ResponsiveWindowInfo {
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp
    val screenHeight = configuration.screenHeightDp.dp
    // A square screen counts as portrait, since equal sides fail the strict comparison.
    val isLandscape = configuration.screenWidthDp > configuration.screenHeightDp

    // Bounds are upper-exclusive, so exactly 600 dp is Medium and 840 dp is Expanded.
    val widthClass = when {
        configuration.screenWidthDp < 600 -> WindowSizeClass.Compact
        configuration.screenWidthDp < 840 -> WindowSizeClass.Medium
        else -> WindowSizeClass.Expanded
    }
    val heightClass = when {
        configuration.screenHeightDp < 480 -> WindowSizeClass.Compact
        configuration.screenHeightDp < 900 -> WindowSizeClass.Medium
        else -> WindowSizeClass.Expanded
    }

    val layoutDirection = LocalLayoutDirection.current
    val waterfallInsets = WindowInsets.waterfall.asPaddingValues()
    val cutoutInsets = WindowInsets.displayCutout.asPaddingValues()

    // The largest of the four left and right insets is later added to the base padding, so the
    // padding grows by that amount whichever side the cutout is on.
    val lateralInset = maxOf(
        cutoutInsets.calculateLeftPadding(layoutDirection),
        cutoutInsets.calculateRightPadding(layoutDirection),
        waterfallInsets.calculateLeftPadding(layoutDirection),
        waterfallInsets.calculateRightPadding(layoutDirection),
    )

    // The size classes and tight flag come only from the keyed sizes, so they cannot change
    // without a key changing.
    return remember(
        configuration.screenWidthDp,
        configuration.screenHeightDp,
        isLandscape,
        lateralInset
    ) {
        // A 891 by 411 dp landscape phone is tight because its height is below 640, even though
        // its width is Expanded.
        val tight = configuration.screenWidthDp < 360 || configuration.screenHeightDp < 640
        val contentMaxWidth = when (widthClass) {
            WindowSizeClass.Compact -> Dp.Unspecified
            WindowSizeClass.Medium -> 720.dp
            WindowSizeClass.Expanded -> 1140.dp
        }
        // A 411 by 891 dp portrait phone is Compact with 2 columns and 2 rows; turned to 891 by
        // 411 dp it is Expanded with 5 columns and 4 rows.
        val gridColumns = when (widthClass) {
            WindowSizeClass.Compact -> if (isLandscape) 3 else 2
            WindowSizeClass.Medium -> if (isLandscape) 4 else 3
            WindowSizeClass.Expanded -> if (isLandscape) 5 else 4
        }
        val gridRows = when (widthClass) {
            WindowSizeClass.Compact -> if (isLandscape) 4 else 2
            WindowSizeClass.Medium -> 4
            WindowSizeClass.Expanded -> 4
        }
        // Tight outranks the width class, so that landscape phone gets 12 dp plus the inset, not
        // 32 dp; this becomes horizontalPadding.
        val basePadding = when {
            tight -> 12.dp
            widthClass == WindowSizeClass.Compact -> 16.dp
            widthClass == WindowSizeClass.Medium -> 24.dp
            else -> 32.dp
        } + lateralInset
        // Same ladder without the inset, stopping at 20 dp.
        val condensedPadding = when {
            tight -> 12.dp
            widthClass == WindowSizeClass.Compact -> 16.dp
            else -> 20.dp
        }
        // The arguments are positional and must follow the field order; isWideLayout is true for
        // Medium and Expanded.
        ResponsiveWindowInfo(
            widthClass,
            heightClass,
            screenWidth,
            screenHeight,
            isLandscape,
            widthClass != WindowSizeClass.Compact,
            tight,
            contentMaxWidth,
            gridColumns,
            gridRows,
            basePadding,
            condensedPadding
        )
    }
}

@Composable
fun ResponsiveContainer(
    modifier: Modifier = Modifier,
    maxWidth: Dp = 1100.dp,
    contentAlignment: Alignment = Alignment.TopCenter,
    content: @Composable BoxScope.() -> Unit
) {
    // The outer box spans the full width and places the inner box by contentAlignment, top-centre
    // by default.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = contentAlignment
    ) {
        // widthIn caps the width and fillMaxWidth then takes everything up to that cap, so content
        // fills narrow screens but never exceeds maxWidth.
        Box(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

enum class WindowSizeClass { Compact, Medium, Expanded }

/** What rememberResponsiveWindowInfo works out, in the order it passes it. */
data class ResponsiveWindowInfo(
    val widthClass: WindowSizeClass,
    val heightClass: WindowSizeClass,
    val screenWidth: Dp,
    val screenHeight: Dp,
    val isLandscape: Boolean,
    val isWideLayout: Boolean,
    val isTight: Boolean,
    val contentMaxWidth: Dp,
    val gridColumns: Int,
    val gridRows: Int,
    val horizontalPadding: Dp,
    val condensedPadding: Dp
)
