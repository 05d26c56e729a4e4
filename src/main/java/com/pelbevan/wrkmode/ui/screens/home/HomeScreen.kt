package com.pelbevan.wrkmode.ui.screens.home

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.pelbevan.wrkmode.data.model.DashboardData
import com.pelbevan.wrkmode.data.model.NotificationItem
import com.pelbevan.wrkmode.data.model.PunchNotification
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.ui.components.BackgroundOptimizationModal
import com.pelbevan.wrkmode.ui.components.ScreenScaffold
import com.pelbevan.wrkmode.ui.components.loadingItem
import com.pelbevan.wrkmode.ui.navigation.QR_SCANNER_ROUTE
import com.pelbevan.wrkmode.ui.navigation.Screen
import com.pelbevan.wrkmode.ui.theme.hrAccent
import com.pelbevan.wrkmode.ui.theme.hrPrimary
import com.pelbevan.wrkmode.ui.theme.statusAbsent
import com.pelbevan.wrkmode.ui.theme.statusAbsentBg
import com.pelbevan.wrkmode.ui.theme.statusLate
import com.pelbevan.wrkmode.ui.theme.statusLateBg
import com.pelbevan.wrkmode.ui.theme.statusPresent
import com.pelbevan.wrkmode.ui.theme.statusPresentBg
import com.pelbevan.wrkmode.ui.theme.wrkSurfaceVariant
import com.pelbevan.wrkmode.ui.theme.wrkTextSecondary
import kotlinx.coroutines.launch

private val hrScreens = listOf(
    Screen.HrEmployees, Screen.HrPayroll, Screen.HrLeavesHub, Screen.HrTasksHub, Screen.HrNotices,
    Screen.HrInterviews, Screen.HrInterns, Screen.HrTrainers, Screen.HrSettings,
    Screen.HrAttendanceManagement, Screen.HrApplicants, Screen.HrIdCards, Screen.HrDocuments
)

@Composable
fun HomeScreen(navController: NavHostController, repository: HrRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val isLoading = remember { mutableStateOf(true) }
    val dashboardData = remember { mutableStateOf<DashboardData?>(null) }
    val notifiedNoticeId = remember { mutableStateOf<Int?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val unreadNotifsCount = remember { mutableIntStateOf(0) }
    val showBackgroundOptModal = remember { mutableStateOf(false) }
    val dismissedNoticeId = remember { mutableStateOf<Int?>(null) }
    val isPunching = remember { mutableStateOf(false) }
    val locationStatusText = remember { mutableStateOf<String?>(null) }
    val activePunchNotification = remember { mutableStateOf<PunchNotification?>(null) }
    val showGpsDisabledDialog = remember { mutableStateOf(false) }
    val locationErrorDialogMessage = remember { mutableStateOf<String?>(null) }
    // Null while the notifications list is closed.
    val notifications = remember { mutableStateOf<List<NotificationItem>?>(null) }

    fun refresh() {
        isLoading.value = true
        errorMessage.value = null
        scope.launch {
            loadDashboard(repository, context, isLoading, dashboardData, notifiedNoticeId, errorMessage, unreadNotifsCount, showBackgroundOptModal)
        }
    }

    LaunchedEffect(Unit) { refresh() }

    lateinit var locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
    fun punch() {
        val isCheckIn = dashboardData.value?.todayAttendance?.hasPunchedIn != true
        isPunching.value = true
        locationStatusText.value = "Getting a fresh GPS fix..."
        scope.launch {
            performStrictPunch(
                context, isCheckIn, repository, ::refresh, locationPermissionLauncher, locationStatusText, isPunching,
                activePunchNotification, dashboardData, showGpsDisabledDialog, locationErrorDialogMessage
            )
        }
    }
    // A grant retries the punch that asked for it.
    locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) punch()
    }

    fun updateNotifications(mark: (suspend () -> Result<String>)? = null) {
        scope.launch { refreshNotifications(context, repository, notifications, unreadNotifsCount, mark) }
    }

    val data = dashboardData.value
    ScreenScaffold(
        title = {
            Column {
                Text(data?.let { "Hello, ${it.user.name}" } ?: "Dashboard", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                data?.let { Text(it.todayFormatted, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        },
        actions = {
            IconButton(onClick = { updateNotifications() }) {
                BadgedBox(badge = {
                    if (unreadNotifsCount.intValue > 0) Badge(containerColor = hrAccent) { Text("${unreadNotifsCount.intValue}") }
                }) { Icon(Icons.Default.Notifications, contentDescription = "Notifications") }
            }
        },
        onRefresh = { refresh() }
    ) { windowInfo ->
        val columns = windowInfo.gridColumns + 1
        errorMessage.value?.let { msg ->
            item {
                Surface(shape = RoundedCornerShape(12.dp), color = statusAbsentBg, modifier = Modifier.fillMaxWidth()) {
                    Text(msg.ifBlank { "Failed to load dashboard." }, Modifier.padding(14.dp), color = statusAbsent, fontSize = 13.sp)
                }
            }
        }
        if (data == null) {
            if (isLoading.value) loadingItem()
            return@ScreenScaffold
        }
        activePunchNotification.value?.let { notif ->
            item {
                val warn = notif.type == "warning" || notif.isLate
                MessageCard(notif.title, listOf(notif.message), if (warn) statusLateBg else statusPresentBg,
                    if (warn) statusLate else statusPresent) {
                    IconButton(onClick = { activePunchNotification.value = null }) { Icon(Icons.Default.Close, contentDescription = "Close") }
                }
            }
        }
        data.unreadNotice?.takeIf { it.id != dismissedNoticeId.value }?.let { notice ->
            item {
                MessageCard(notice.title, listOfNotNull(notice.message, notice.author?.let { "— $it" }), statusLateBg, hrAccent) {
                    TextButton(onClick = {
                        scope.launch { dismissNotice(repository, notice, context, ::refresh, dismissedNoticeId) }
                    }) { Text("Dismiss", color = hrAccent, fontWeight = FontWeight.Bold) }
                }
            }
        }
        item {
            PunchCard(data, isPunching.value, locationStatusText.value, onPunch = { punch() },
                onQr = { navController.navigate(QR_SCANNER_ROUTE) })
        }
        item { SectionTitle("This Month") }
        val m = data.metrics
        val metrics = listOf(
            "Present Days" to "${m.presentDays}".removeSuffix(".0"),
            "Absent Days" to "${m.absentDays}",
            "Working Hours" to "${m.totalWorkingHours}",
            "Late (min)" to "${m.totalLateMinutes}",
            "Overtime (min)" to "${m.totalOvertimeMinutes}",
            "Pending Tasks" to "${m.pendingTasks}",
            "Pending Leaves" to "${m.pendingLeaves}"
        )
        items(metrics.chunked(columns)) { row ->
            GridRow(row, columns) { (label, value) ->
                Column(Modifier.padding(12.dp)) {
                    Text(value, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = hrPrimary)
                    Text(label, fontSize = 11.sp, color = wrkTextSecondary)
                }
            }
        }
        if (data.user.role.lowercase() in listOf("hr", "admin")) {
            item { SectionTitle("HR Management") }
            items(hrScreens.chunked(columns)) { row ->
                GridRow(row, columns, onClick = { navController.navigate(it.route) }) { screen ->
                    Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(screen.selectedIcon, contentDescription = null, tint = hrAccent)
                        Text(screen.title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2)
                    }
                }
            }
        }
        if (data.recentTasks.isNotEmpty()) item { SectionTitle("Recent Tasks") }
        items(data.recentTasks) { task ->
            ListCard(task.title, task.deadline?.let { "Due $it" }, task.status)
        }
        if (data.upcomingHolidays.isNotEmpty()) item { SectionTitle("Upcoming Holidays") }
        items(data.upcomingHolidays) { holiday ->
            ListCard(holiday.name, holiday.description, holiday.holidayDate)
        }
    }

    notifications.value?.let { list ->
        AlertDialog(
            onDismissRequest = { notifications.value = null },
            title = { Text("Notifications", fontWeight = FontWeight.Bold) },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (list.isEmpty()) Text("No notifications yet", color = wrkTextSecondary)
                    list.forEach { n ->
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = if (n.isRead) MaterialTheme.colorScheme.surface else wrkSurfaceVariant,
                            modifier = Modifier.fillMaxWidth().clickable(enabled = !n.isRead) {
                                updateNotifications { repository.markNotificationRead(n.id) }
                            }
                        ) {
                            Column(Modifier.padding(10.dp)) {
                                Text(n.title, fontSize = 13.sp, fontWeight = if (n.isRead) FontWeight.Normal else FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                                Text(n.message, fontSize = 12.sp, color = wrkTextSecondary)
                                listOfNotNull(n.dateFormatted, n.timeFormatted).takeIf { it.isNotEmpty() }?.let {
                                    Text(it.joinToString(" "), fontSize = 10.sp, color = wrkTextSecondary)
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { notifications.value = null }) { Text("Close") } },
            dismissButton = {
                if (unreadNotifsCount.intValue > 0) {
                    TextButton(onClick = { updateNotifications { repository.markAllNotificationsRead() } }) { Text("Mark all read") }
                }
            }
        )
    }

    if (showGpsDisabledDialog.value) {
        AlertDialog(
            onDismissRequest = { showGpsDisabledDialog.value = false },
            title = { Text("GPS is Turned Off", fontWeight = FontWeight.Bold) },
            text = { Text("Attendance is recorded only with your GPS location. Turn on location and try again.") },
            confirmButton = {
                Button(onClick = {
                    showGpsDisabledDialog.value = false
                    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }, colors = ButtonDefaults.buttonColors(containerColor = hrAccent)) { Text("Open Location Settings") }
            },
            dismissButton = { TextButton(onClick = { showGpsDisabledDialog.value = false }) { Text("Cancel") } }
        )
    }

    locationErrorDialogMessage.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { locationErrorDialogMessage.value = null },
            title = { Text("Location Error", fontWeight = FontWeight.Bold, color = statusAbsent) },
            text = { Text(msg) },
            confirmButton = { TextButton(onClick = { locationErrorDialogMessage.value = null }) { Text("OK") } }
        )
    }

    if (showBackgroundOptModal.value) {
        BackgroundOptimizationModal(onDismiss = { showBackgroundOptModal.value = false })
    }
}

/** Runs [mark] if given, then reloads the list and the unread count; the list opens once loaded. */
private suspend fun refreshNotifications(
    context: Context,
    repository: HrRepository,
    notifications: MutableState<List<NotificationItem>?>,
    unreadCount: MutableIntState,
    mark: (suspend () -> Result<String>)?
) {
    mark?.invoke()?.onFailure { Toast.makeText(context, it.message ?: "Failed to update notifications", Toast.LENGTH_SHORT).show() }
    repository.getNotifications().fold({
        notifications.value = it.notifications
        unreadCount.intValue = it.unreadCount
    }, {
        Toast.makeText(context, it.message ?: "Failed to load notifications", Toast.LENGTH_SHORT).show()
    })
}

@Composable
private fun PunchCard(data: DashboardData, isPunching: Boolean, statusText: String?, onPunch: () -> Unit, onQr: () -> Unit) {
    val att = data.todayAttendance
    val (bg, fg) = when (att.status.lowercase()) {
        "present" -> statusPresentBg to statusPresent
        "late" -> statusLateBg to statusLate
        "absent" -> statusAbsentBg to statusAbsent
        else -> wrkSurfaceVariant to wrkTextSecondary
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(data.shift.name ?: "General Shift", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = hrPrimary)
                    val end = data.shift.effectiveEndTime ?: data.shift.endTime
                    Text("${data.shift.startTime.orEmpty().take(5)} - ${end.orEmpty().take(5)} · ${data.todayDate}", fontSize = 12.sp, color = wrkTextSecondary)
                }
                Surface(shape = RoundedCornerShape(12.dp), color = bg) {
                    Text(
                        att.status.replace('_', ' ').split(' ').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } },
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                listOf(
                    "Check In" to (att.checkIn?.take(5) ?: "--:--"),
                    "Check Out" to (att.checkOut?.take(5) ?: "--:--"),
                    "Late" to "${att.lateMinutes} min",
                    "Overtime" to "${att.overtimeMinutes} min"
                ).forEach { (label, value) ->
                    Column {
                        Text(label, fontSize = 11.sp, color = wrkTextSecondary)
                        Text(value, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            val done = att.hasPunchedIn && att.hasPunchedOut
            Button(
                onClick = onPunch,
                enabled = !isPunching && !done,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (att.hasPunchedIn) hrPrimary else hrAccent)
            ) {
                Text(
                    when {
                        isPunching -> statusText ?: "Please wait..."
                        done -> "Shift Completed"
                        att.hasPunchedIn -> "Punch Out"
                        else -> "Punch In"
                    },
                    fontWeight = FontWeight.Bold
                )
            }
            if (!att.hasPunchedIn) {
                OutlinedButton(onClick = onQr, enabled = !isPunching, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Scan QR to Punch In")
                }
            }
        }
    }
}

@Composable
private fun MessageCard(title: String, lines: List<String>, bg: Color, accent: Color, action: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = bg)) {
        Row(Modifier.padding(start = 14.dp, top = 6.dp, bottom = 10.dp, end = 4.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Default.Campaign, contentDescription = null, tint = accent, modifier = Modifier.padding(top = 8.dp).size(20.dp))
            Column(Modifier.weight(1f).padding(start = 10.dp, top = 8.dp)) {
                Text(title, fontWeight = FontWeight.Bold, color = accent, fontSize = 14.sp)
                lines.forEach { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface) }
            }
            action()
        }
    }
}

@Composable
private fun SectionTitle(text: String) = Text(text, fontWeight = FontWeight.Bold, fontSize = 15.sp)

@Composable
private fun <T> GridRow(row: List<T>, columns: Int, onClick: ((T) -> Unit)? = null, content: @Composable (T) -> Unit) {
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        row.forEach { item ->
            Card(
                modifier = Modifier.weight(1f).fillMaxHeight().then(if (onClick != null) Modifier.clickable { onClick(item) } else Modifier),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) { content(item) }
        }
        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

@Composable
private fun ListCard(title: String, subtitle: String?, trailing: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                subtitle?.let { Text(it, fontSize = 12.sp, color = wrkTextSecondary) }
            }
            Text(trailing.replace('_', ' '), fontSize = 11.sp, color = hrAccent, fontWeight = FontWeight.Bold)
        }
    }
}
