/*
 * Lets an HR user write a notice, send it to everyone or to one person, and see and delete the
 * notices already sent. On entry the screen loads notifications, keeping only those tied to a
 * notice, and loads the list of possible recipients. The form's title, message, type and target
 * live in remembered state. The Broadcast button checks them, calls `broadcastNotice`, then clears
 * the text and reloads the list. Deleting a notice calls the repository and then removes matching
 * rows from the local list without a reload.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevan.wrkmode.data.model.NotificationItem
import com.pelbevan.wrkmode.data.model.RecipientItem
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.ui.components.ScreenScaffold
import com.pelbevan.wrkmode.ui.components.loadingItem
import com.pelbevan.wrkmode.ui.theme.hrAccent
import com.pelbevan.wrkmode.ui.theme.hrPrimary
import com.pelbevan.wrkmode.ui.theme.statusAbsent
import com.pelbevan.wrkmode.ui.theme.statusAbsentBg
import com.pelbevan.wrkmode.ui.theme.statusLate
import com.pelbevan.wrkmode.ui.theme.statusLateBg
import com.pelbevan.wrkmode.ui.theme.wrkSurfaceVariant
import com.pelbevan.wrkmode.ui.theme.wrkTextSecondary
import kotlinx.coroutines.launch

/**
 * The first value of each pair is what `type` holds and what `broadcastNotice` receives. The same
 * values pick the badge colours in `NoticeCard`.
 */
private val noticeTypes = listOf("info" to "Info", "warning" to "Warning", "urgent" to "Urgent")

@Composable
fun HrNoticesScreen(repository: HrRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val notices = remember { mutableStateOf<List<NotificationItem>>(emptyList()) }
    val recipients = remember { mutableStateOf<List<RecipientItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val title = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("info") }
    val toEveryone = remember { mutableStateOf(true) }
    // The chosen recipient is kept when the user switches back to Everyone, but it is ignored when
    // sending because `target` is then null.
    val recipient = remember { mutableStateOf<RecipientItem?>(null) }

    fun loadNotices() {
        isLoading.value = true
        scope.launch { fetchNotices(repository, context, isLoading, notices) }
    }

    LaunchedEffect(Unit) {
        loadNotices()
        // The notices load in their own coroutine through `loadNotices`, while the recipients are
        // fetched in this effect. A failed recipient fetch shows no message and leaves the picker
        // empty.
        repository.getNoticeRecipients().onSuccess { recipients.value = it }
    }

    ScreenScaffold(
        title = { Text("Notices & Broadcasts", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp) },
        onRefresh = { loadNotices() },
        spacing = 12.dp
    ) {
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("New Broadcast", color = hrPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
                    OutlinedTextField(message.value, { message.value = it }, Modifier.fillMaxWidth(), label = { Text("Message") }, minLines = 3)
                    ChipRow(noticeTypes, type.value) { type.value = it }
                    // The boolean `toEveryone` is shown through the "all"/"one" keys, and a tap
                    // turns the chosen key back into the boolean.
                    ChipRow(listOf("all" to "Everyone", "one" to "One Person"), if (toEveryone.value) "all" else "one") { toEveryone.value = it == "all" }
                    if (!toEveryone.value) {
                        // The labels are built in the same order as `recipients.value`, so the
                        // index the picker returns maps directly back to the recipient.
                        OptionPicker("Recipient", recipient.value?.let(::recipientLabel) ?: "Choose", recipients.value.map(::recipientLabel)) {
                            recipient.value = recipients.value[it]
                        }
                    }
                    Button(
                        onClick = {
                            val target = if (toEveryone.value) null else recipient.value
                            val missing = when {
                                // Title and message are checked before the recipient, so a form
                                // with both faults only reports the missing text.
                                title.value.isBlank() || message.value.isBlank() -> "Title and message are required"
                                !toEveryone.value && target == null -> "Choose a recipient"
                                else -> null
                            }
                            if (missing != null) {
                                Toast.makeText(context, missing, Toast.LENGTH_SHORT).show()
                                return@Button
                            }
                            scope.launch {
                                // The title and message are trimmed. When sending to everyone,
                                // both target fields are null.
                                val result = repository.broadcastNotice(
                                    title.value.trim(), message.value.trim(), type.value,
                                    targetUserId = target?.userId, targetUserType = target?.userType
                                )
                                // The block passed to `toastResult` clears only the title and
                                // message; the type and recipient stay as chosen, and the list
                                // then reloads.
                                toastResult(context, result, "Failed to send notice") {
                                    title.value = ""
                                    message.value = ""
                                    loadNotices()
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = hrAccent)
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                        Text("Broadcast Notice", Modifier.padding(start = 8.dp))
                    }
                }
            }
        }

        item { Text("Sent Notices", fontWeight = FontWeight.Bold, fontSize = 15.sp) }

        // Exactly one of three states is shown: a loading row, an empty message, or the notice
        // cards.
        if (isLoading.value) {
            loadingItem()
        } else if (notices.value.isEmpty()) {
            item {
                Text("No notices yet", Modifier.fillMaxWidth().padding(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
        } else {
            // Keying by `id` keeps each card tied to its notice when rows are removed by a delete.
            items(notices.value, key = { it.id }) { notice ->
                NoticeCard(notice) {
                    scope.launch {
                        // The repository deletes by `relatedEntityId` when it is present and by
                        // the row's own id otherwise.
                        val id = notice.relatedEntityId ?: notice.id
                        toastResult(context, repository.deleteNotice(id), "Failed to delete notice") {
                            // The filter uses the same fallback as the delete call, so every row
                            // that points to the deleted notice disappears at once. For example,
                            // two rows that both have `relatedEntityId` 7 are both removed.
                            notices.value = notices.value.filter { (it.relatedEntityId ?: it.id) != id }
                        }
                    }
                }
            }
        }
    }
}

private suspend fun fetchNotices(
    repository: HrRepository,
    context: Context,
    isLoading: MutableState<Boolean>,
    notices: MutableState<List<NotificationItem>>
) {
    val result = repository.getNotifications()
    // Cleared before the result is checked, so loading also ends when the fetch fails.
    isLoading.value = false
    // Only notifications whose `relatedEntity` is exactly "notice" are kept; every other
    // notification is dropped.
    result.onSuccess { data -> notices.value = data.notifications.filter { it.relatedEntity == "notice" } }
        .onFailure { Toast.makeText(context, it.message ?: "Failed to load notices", Toast.LENGTH_SHORT).show() }
}

/**
 * Blank fields are skipped, so a name "A", an empty code and a designation "B" give "A · B".
 */
private fun recipientLabel(r: RecipientItem) = listOf(r.name, r.code, r.designation).filter { it.isNotBlank() }.joinToString(" · ")

@Composable
private fun NoticeCard(notice: NotificationItem, onDelete: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(notice.title, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The type is lowercased so that "URGENT" also matches, and any unknown type gets
                // the neutral colours.
                val (bg, fg) = when (notice.type.lowercase()) {
                    "urgent" -> statusAbsentBg to statusAbsent
                    "warning" -> statusLateBg to statusLate
                    else -> wrkSurfaceVariant to hrPrimary
                }
                Surface(shape = RoundedCornerShape(12.dp), color = bg) {
                    // The badge shows the raw type with only its first character uppercased.
                    Text(notice.type.replaceFirstChar { it.uppercase() }, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = statusAbsent) }
            }
            Text(notice.message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            // Missing date or time parts are dropped; when both are null the text is empty and the
            // row is not shown.
            val sent = listOfNotNull(notice.dateFormatted, notice.timeFormatted).joinToString(" ")
            if (sent.isNotBlank()) Text(sent, Modifier.padding(top = 6.dp), color = wrkTextSecondary, fontSize = 11.sp)
        }
    }
}
