/*
 * Shows the task list, lets the user move a task between statuses and, in hub mode, create tasks
 * through a dialog. TasksScreen owns three pieces of state: the list, a loading flag and the
 * dialog's visibility. It hands them to suspend helpers launched in its coroutine scope.
 * fetchTasks fills the list, while changeStatus and submitTask show the server's message and then
 * call back into loadTasks, so the whole list is fetched again. TaskCard only renders one TaskItem
 * and reports a chosen status upward. CreateTaskDialog keeps its own field state and reports its
 * values upward only when the title is not blank.
 */
package com.pelbevan.wrkmode.ui.screens.tasks

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevan.wrkmode.data.model.TaskItem
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.ui.components.ScreenScaffold
import com.pelbevan.wrkmode.ui.components.emptyStateItem
import com.pelbevan.wrkmode.ui.components.loadingItem
import com.pelbevan.wrkmode.ui.screens.leaves.threadSafelyResumeWithResult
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

/** The statuses the server accepts, in the order a task moves through them. */
private val taskStatuses = listOf("pending", "in_progress", "completed")
/**
 * This is the chip order in the create dialog. The dialog's default, "medium", is one of these, so
 * one chip starts selected.
 */
private val taskPriorities = listOf("low", "medium", "high", "urgent")

/**
 * isHub switches the title and whether the New Task button appears. Loading, listing and status
 * changes work the same in both modes.
 */
@Composable
fun TasksScreen(repository: HrRepository, isHub: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // remember keeps these across recompositions but not once the screen leaves composition, so
    // coming back starts from an empty list and loads again.
    val tasks = remember { mutableStateOf<List<TaskItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val showCreateDialog = remember { mutableStateOf(false) }

    // Sets isLoading before launching, so the list swaps to the loading item at once. fetchTasks
    // clears the flag on both success and failure.
    fun loadTasks() {
        isLoading.value = true
        scope.launch { fetchTasks(repository, context, isLoading, tasks) }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadTasks() }

    ScreenScaffold(
        title = { Text(if (isHub) "Tasks Hub" else "My Tasks", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp) },
        floatingActionButton = {
            if (isHub) {
                ExtendedFloatingActionButton(
                    text = { Text("New Task") },
                    icon = { Icon(Icons.Default.Add, contentDescription = null) },
                    onClick = { showCreateDialog.value = true },
                    containerColor = hrAccent,
                    contentColor = Color.White
                )
            }
        }
    ) {
        // The content lambda runs in a lazy list scope with three exclusive states. A failed first
        // load leaves the list empty and so falls through to the empty state.
        if (isLoading.value) {
            loadingItem()
        } else if (tasks.value.isEmpty()) {
            emptyStateItem(Icons.AutoMirrored.Filled.Assignment, "No tasks found")
        } else {
            // Each card's callback captures its own task.id, so a chip tap targets only that task.
            // The whole list is refetched after the server confirms.
            items(tasks.value) { task ->
                TaskCard(task, onStatusChange = { status ->
                    scope.launch { changeStatus(repository, task.id, status, context, ::loadTasks) }
                })
            }
        }
    }

    // The dialog is composed only while the flag is true, so its remembered fields are discarded
    // on close and the next open starts blank with medium priority.
    if (showCreateDialog.value) {
        // onSubmit closes the dialog before the request is sent, so a failed create only shows a
        // toast and the typed values are gone.
        CreateTaskDialog(
            onDismiss = { showCreateDialog.value = false },
            onSubmit = { title, description, deadline, priority ->
                showCreateDialog.value = false
                scope.launch { submitTask(repository, title, description, deadline, priority, context, ::loadTasks) }
            }
        )
    }
}

/**
 * On success the list is replaced wholesale. On failure the previous list stays, loading is
 * cleared, and the toast shows the server message, or a fallback when that message is null.
 */
private suspend fun fetchTasks(
    repository: HrRepository,
    context: Context,
    isLoading: MutableState<Boolean>,
    tasks: MutableState<List<TaskItem>>
) {
    repository.getTasks().threadSafelyResumeWithResult({ data ->
        tasks.value = data
        isLoading.value = false
    }, { message, _ ->
        isLoading.value = false
        Toast.makeText(context, message ?: "Failed to load tasks", Toast.LENGTH_SHORT).show()
    })
}

/**
 * A success toasts the server message, or "Task updated" when it is blank, then reloads. A failure
 * only toasts, so the card keeps its old selected chip because the list is unchanged.
 */
private suspend fun changeStatus(repository: HrRepository, taskId: Int, status: String, context: Context, loadTasks: () -> Unit) {
    repository.updateTaskStatus(taskId, status).threadSafelyResumeWithResult({ message ->
        Toast.makeText(context, message.ifBlank { "Task updated" }, Toast.LENGTH_SHORT).show()
        loadTasks()
    }, { message, _ ->
        Toast.makeText(context, message ?: "Failed to update task", Toast.LENGTH_SHORT).show()
    })
}

/**
 * Mirrors changeStatus: on success it toasts "Task created" when the server message is blank and
 * reloads, and a failure only toasts.
 */
private suspend fun submitTask(
    repository: HrRepository,
    title: String,
    description: String,
    deadline: String,
    priority: String,
    context: Context,
    loadTasks: () -> Unit
) {
    repository.createTask(title, description, deadline, priority).threadSafelyResumeWithResult({ message ->
        Toast.makeText(context, message.ifBlank { "Task created" }, Toast.LENGTH_SHORT).show()
        loadTasks()
    }, { message, _ ->
        Toast.makeText(context, message ?: "Failed to create task", Toast.LENGTH_SHORT).show()
    })
}

/** "in_progress" reads "In Progress"; null (Gson leaves absent fields null) reads "". */
private fun label(value: String?) =
    value.orEmpty().split('_').joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }

/**
 * The card lays out top to bottom: the title and optional due date beside a priority badge, an
 * optional description, an optional rating and feedback panel, and then the status chips.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TaskCard(task: TaskItem, onStatusChange: (String) -> Unit) {
    // Nullable on purpose: see TaskItem, an absent priority or status arrives as null.
    val priority: String? = task.priority
    val status: String? = task.status
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title column the width the badge leaves, so a long title
                // wraps instead of pushing the badge off the card.
                Column(Modifier.weight(1f)) {
                    Text(task.title, color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // A blank deadline counts as absent, so "Due " never shows on its own.
                    task.deadline?.takeIf { it.isNotBlank() }?.let {
                        Text("Due $it", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
                // A null priority shows no badge. Known values match case-insensitively, so
                // "Urgent" lowercases to "urgent" and gets the same pair as "high". Any other
                // value, such as "critical", gets the neutral surface colours but still shows its
                // label.
                if (priority != null) {
                    val (bgColor, textColor) = when (priority.lowercase()) {
                        "high", "urgent" -> statusAbsentBg to statusAbsent
                        "medium" -> statusLateBg to statusLate
                        "low" -> statusPresentBg to statusPresent
                        else -> wrkSurfaceVariant to wrkTextSecondary
                    }
                    Surface(shape = RoundedCornerShape(12.dp), color = bgColor) {
                        Text(
                            label(priority),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            color = textColor,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // Null and whitespace-only descriptions are both skipped, together with their spacer.
            if (!task.description.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(task.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            // The panel shows when either part is present, and each part is checked again inside
            // it. A rating of 0 still shows, because only null hides it.
            if (!task.feedback.isNullOrBlank() || task.rating != null) {
                Spacer(Modifier.height(8.dp))
                Surface(shape = RoundedCornerShape(8.dp), color = wrkSurfaceVariant, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(10.dp)) {
                        task.rating?.let { Text("Rating: $it", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = hrPrimary) }
                        task.feedback?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 12.sp, color = wrkTextSecondary) }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The selected chip is the task's status; picking another one sends it.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With a null status, or one outside taskStatuses such as "cancelled", no chip is
                // selected and every chip sends; equals on a null receiver is false for a non-null
                // argument. Tapping the already selected chip sends nothing.
                taskStatuses.forEach { option ->
                    FilterChip(
                        selected = status.equals(option, ignoreCase = true),
                        onClick = { if (!status.equals(option, ignoreCase = true)) onStatusChange(option) },
                        label = { Text(label(option), fontSize = 12.sp) }
                    )
                }
            }
        }
    }
}

/**
 * Field state lives only inside this dialog. The caller receives title, description, deadline and
 * priority, in that order, with the three text fields trimmed and the priority passed unchanged.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CreateTaskDialog(onDismiss: () -> Unit, onSubmit: (String, String, String, String) -> Unit) {
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val deadline = remember { mutableStateOf("") }
    // The default must match an entry in taskPriorities exactly, or no priority chip would start
    // selected.
    val priority = remember { mutableStateOf("medium") }

    // A blank title makes Create do nothing and keeps the dialog open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    if (title.value.isBlank()) return@Button
                    onSubmit(title.value.trim(), description.value.trim(), deadline.value.trim(), priority.value)
                },
                colors = ButtonDefaults.buttonColors(containerColor = hrAccent)
            ) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("New Task", fontWeight = FontWeight.Bold) },
        text = {
            // Scrolls, so the priority chips stay reachable on a short screen or above the keyboard.
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Title") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Description") },
                    maxLines = 3
                )
                // The deadline is free text: it is only trimmed before sending, and this dialog
                // does not check the format shown in the label.
                OutlinedTextField(
                    value = deadline.value,
                    onValueChange = { deadline.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Deadline (YYYY-MM-DD)") },
                    singleLine = true
                )
                Text("Priority", fontSize = 12.sp, color = hrPrimary, fontWeight = FontWeight.SemiBold)
                // The chips act as a single choice: tapping one replaces priority.value, so
                // exactly one of the four is selected at any time.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    taskPriorities.forEach { option ->
                        FilterChip(
                            selected = priority.value == option,
                            onClick = { priority.value = option },
                            label = { Text(label(option), fontSize = 12.sp) }
                        )
                    }
                }
            }
        }
    )
}
