/*
 * Lets an HR user approve or reject leave requests. The list loads once when the screen opens and
 * again on each refresh. Every request card shows applicant details and two buttons. Approve calls
 * the repository straight away. Reject only stores the request in `rejecting`, which opens a
 * dialog that collects a reason before `rejectLeave` runs. Both paths end in `reviewLeave`, which
 * shows the server's message and reloads the list on success, so the cards always come from a
 * fresh fetch and are never edited locally.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevan.wrkmode.data.model.LeaveRequestItem
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.ui.components.ScreenScaffold
import com.pelbevan.wrkmode.ui.screens.leaves.LeaveRequestCard
import com.pelbevan.wrkmode.ui.screens.leaves.fetchLeaves
import com.pelbevan.wrkmode.ui.screens.leaves.leaveRequestItems
import com.pelbevan.wrkmode.ui.screens.leaves.threadSafelyResumeWithResult
import com.pelbevan.wrkmode.ui.theme.hrAccent
import com.pelbevan.wrkmode.ui.theme.statusAbsent
import com.pelbevan.wrkmode.ui.theme.statusPresent
import kotlinx.coroutines.launch

@Composable
fun HrLeavesHubScreen(repository: HrRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val requests = remember { mutableStateOf<List<LeaveRequestItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val selectedFilter = remember { mutableStateOf("All") }
    // Holds the request whose rejection dialog is open; null means no dialog is shown.
    val rejecting = remember { mutableStateOf<LeaveRequestItem?>(null) }

    // The hub shows no balances, so the leave types land in a state nothing reads.
    fun loadLeaves() {
        // Set before the coroutine starts so the list switches to its loading state in the same
        // frame as the tap or refresh; the flag is then handed to `fetchLeaves`.
        isLoading.value = true
        scope.launch { fetchLeaves(repository, context, isLoading, mutableStateOf(emptyList()), requests) }
    }

    // Keyed on `Unit`, so the first load runs once when the screen enters composition and not on
    // every recomposition.
    LaunchedEffect(Unit) { loadLeaves() }

    ScreenScaffold(
        title = { Text("Leave Hub", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp) },
        onRefresh = { loadLeaves() }
    ) {
        // The filter is passed as the state object, not its current value, and it starts at "All".
        leaveRequestItems(requests.value, selectedFilter, isLoading.value) { item ->
            LeaveRequestCard(item, details = { ApplicantDetails(item) }) {
                OutlinedButton(
                    onClick = { rejecting.value = item },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = statusAbsent),
                    contentPadding = PaddingValues(12.dp, 4.dp)
                ) { Text("Reject", fontSize = 12.sp) }
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = { scope.launch { reviewLeave(repository.approveLeave(item.id), context, ::loadLeaves) } },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = statusPresent),
                    contentPadding = PaddingValues(12.dp, 4.dp)
                ) { Text("Approve", fontSize = 12.sp) }
            }
        }
    }

    // The dialog is composed only while `rejecting` holds an item, so clearing it removes the
    // dialog.
    rejecting.value?.let { item ->
        RejectLeaveDialog(item, onDismiss = { rejecting.value = null }) { reason ->
            rejecting.value = null
            scope.launch { reviewLeave(repository.rejectLeave(item.id, reason), context, ::loadLeaves) }
        }
    }
}

@Composable
private fun ApplicantDetails(item: LeaveRequestItem) {
    Spacer(Modifier.height(8.dp))
    Text(item.applicantName.orEmpty(), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Text(
        listOfNotNull(item.applicantCode, item.departmentName).joinToString(" · "),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )
    if (item.halfDay) {
        // Any session value other than "second", including null, is shown as the first half.
        val session = if (item.halfDaySession == "second") "Second Half" else "First Half"
        Text("Half Day · $session", color = hrAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Approve and reject end alike: the server's message, then a reload on success.
private suspend fun reviewLeave(result: Result<String>, context: Context, loadLeaves: () -> Unit) {
    result.threadSafelyResumeWithResult({ message ->
        Toast.makeText(context, message.ifBlank { "Leave request updated" }, Toast.LENGTH_SHORT).show()
        loadLeaves()
    }, { message, _ ->
        Toast.makeText(context, message ?: "Failed to update leave request", Toast.LENGTH_SHORT).show()
    })
}

@Composable
private fun RejectLeaveDialog(item: LeaveRequestItem, onDismiss: () -> Unit, onReject: (String) -> Unit) {
    // This state lives only as long as the dialog is in composition, so the dialog opens with an
    // empty reason each time.
    val reason = remember { mutableStateOf("") }
    // A blank reason makes Reject do nothing and keeps the dialog open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    if (reason.value.isBlank()) return@Button
                    onReject(reason.value.trim())
                },
                colors = ButtonDefaults.buttonColors(containerColor = statusAbsent)
            ) { Text("Reject") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Reject Leave", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The dates are shown as they arrive on the item, with no formatting.
                Text("${item.applicantName.orEmpty()} · ${item.leaveTypeName}, ${item.startDate} to ${item.endDate}", fontSize = 13.sp)
                OutlinedTextField(
                    value = reason.value,
                    onValueChange = { reason.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Rejection Reason") },
                    maxLines = 3
                )
            }
        }
    )
}
