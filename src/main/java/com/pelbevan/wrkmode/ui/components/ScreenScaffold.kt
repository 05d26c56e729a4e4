package com.pelbevan.wrkmode.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelbevan.wrkmode.ui.theme.hrPrimary
import com.pelbevan.wrkmode.ui.util.ResponsiveContainer
import com.pelbevan.wrkmode.ui.util.ResponsiveWindowInfo
import com.pelbevan.wrkmode.ui.util.rememberResponsiveWindowInfo

/**
 * The screens' shell: a top bar on the background colour (with a Refresh action when [onRefresh]
 * is given), an optional floating action button, and the screen's items in a LazyColumn capped
 * at 900dp. A [bottomPadding] of 88dp keeps the last card's buttons clear of a FAB.
 */
@Composable
fun ScreenScaffold(
    title: @Composable () -> Unit,
    onRefresh: (() -> Unit)? = null,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    spacing: Dp = 14.dp,
    bottomPadding: Dp = 16.dp,
    content: LazyListScope.(ResponsiveWindowInfo) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = title,
                navigationIcon = navigationIcon,
                actions = {
                    actions()
                    if (onRefresh != null) {
                        IconButton(onClick = onRefresh) {
                            Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        floatingActionButton = floatingActionButton,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        val windowInfo = rememberResponsiveWindowInfo()
        // Zero contentWindowInsets means the Scaffold padding covers only its bars. TopCenter
        // keeps the width-capped container centred on wide screens.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding),
            contentAlignment = Alignment.TopCenter
        ) {
            ResponsiveContainer(maxWidth = 900.dp) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(windowInfo.horizontalPadding, 16.dp, windowInfo.horizontalPadding, bottomPadding),
                    verticalArrangement = Arrangement.spacedBy(spacing)
                ) { content(windowInfo) }
            }
        }
    }
}

/** The spinner a list shows while it loads. */
fun LazyListScope.loadingItem() {
    item {
        Box(Modifier.fillMaxWidth().padding(52.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = hrPrimary)
        }
    }
}

/** The card an empty list shows: a large icon over one line. */
fun LazyListScope.emptyStateItem(icon: ImageVector, text: String) {
    item {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(8.dp))
                    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
