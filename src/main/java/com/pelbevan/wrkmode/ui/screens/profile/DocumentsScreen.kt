/*
 * Lists the signed-in user's uploaded documents and lets them upload a new one. The list is
 * fetched from the repository on entry and on pull-to-refresh, with a loading item shown
 * meanwhile. An upload goes through three steps: the system content picker returns a Uri, FileUtil
 * turns it into a File held in state, and that non-null file opens a dialog for a document type
 * and name. Submitting closes the dialog, uploads in the screen's coroutine scope and, on success,
 * reloads the list. Flags in remembered state drive the loading item and the upload button text.
 */
package com.pelbevan.wrkmode.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.UploadFile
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
import com.pelbevan.wrkmode.data.model.DocumentItem
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.ui.components.ScreenScaffold
import com.pelbevan.wrkmode.ui.components.emptyStateItem
import com.pelbevan.wrkmode.ui.components.loadingItem
import com.pelbevan.wrkmode.ui.theme.hrAccent
import com.pelbevan.wrkmode.ui.theme.hrPrimary
import com.pelbevan.wrkmode.ui.theme.statusLate
import com.pelbevan.wrkmode.ui.theme.statusLateBg
import com.pelbevan.wrkmode.ui.theme.statusPresent
import com.pelbevan.wrkmode.ui.theme.statusPresentBg
import com.pelbevan.wrkmode.util.FileUtil
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale

/**
 * Maps the type codes sent with an upload to display labels. mapOf keeps insertion order, so the
 * dialog's chips follow this order and the first key is the default.
 */
private val documentTypes = mapOf(
    "id_proof" to "ID Proof",
    "address_proof" to "Address Proof",
    "education" to "Education",
    "experience" to "Experience",
    "other" to "Other"
)

/**
 * Unknown codes still get a readable label: "pay_slip" becomes "pay slip" and then "Pay slip".
 */
private fun typeLabel(type: String) = documentTypes[type] ?: type.replace('_', ' ').replaceFirstChar { it.uppercase() }

@Composable
fun DocumentsScreen(repository: HrRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val documents = remember { mutableStateOf<List<DocumentItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val isUploading = remember { mutableStateOf(false) }
    // Non-null while the upload dialog should show; clearing it closes the dialog.
    val pickedFile = remember { mutableStateOf<File?>(null) }

    // Sets the loading flag before launching so the loading item replaces the list at once. Also
    // passed to submitDocument to refresh the list after an upload.
    fun loadDocuments() {
        isLoading.value = true
        scope.launch { fetchDocuments(repository, context, isLoading, documents) }
    }

    LaunchedEffect(Unit) { loadDocuments() }

    // A null Uri means the picker was cancelled, and nothing changes.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pickedFile.value = FileUtil.uriToFile(context, uri)
            // A null from FileUtil means the picked content couldn't be turned into a file, so the
            // dialog stays closed.
            if (pickedFile.value == null) Toast.makeText(context, "Could not open selected file", Toast.LENGTH_SHORT).show()
        }
    }

    // The upload button ignores taps while isUploading is set, and its text switches to show
    // progress.
    ScreenScaffold(
        title = { Text("My Documents", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp) },
        onRefresh = { loadDocuments() },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(if (isUploading.value) "Uploading..." else "Upload Document") },
                icon = { Icon(Icons.Default.UploadFile, contentDescription = null) },
                onClick = { if (!isUploading.value) pickFile.launch("*/*") },
                containerColor = hrAccent,
                contentColor = Color.White
            )
        },
        spacing = 12.dp,
        bottomPadding = 88.dp
    ) {
        // Loading takes priority over the list, so a refresh hides the old entries until the fetch
        // ends.
        if (isLoading.value) {
            loadingItem()
        } else if (documents.value.isEmpty()) {
            emptyStateItem(Icons.Default.FolderOpen, "No documents uploaded yet")
        } else {
            // Item keys come from document ids. Ids must be unique within the list, because lazy
            // lists reject duplicate keys.
            items(documents.value, key = { it.id }) { DocumentCard(it) }
        }
    }

    // Shows the part of the file name after the first underscore; a name with no underscore shows
    // in full.
    pickedFile.value?.let { file ->
        UploadDocumentDialog(
            fileName = file.name.substringAfter('_'),
            onDismiss = { pickedFile.value = null },
            onSubmit = { type, name ->
                pickedFile.value = null
                isUploading.value = true
                scope.launch { submitDocument(repository, context, file, type, name, isUploading, ::loadDocuments) }
            }
        )
    }
}

/**
 * Clears the loading flag after either outcome. On failure the previous list stays, and a toast
 * shows the error message, or a fixed text when the message is null or blank.
 */
private suspend fun fetchDocuments(
    repository: HrRepository,
    context: Context,
    isLoading: MutableState<Boolean>,
    documents: MutableState<List<DocumentItem>>
) {
    repository.getDocuments()
        .onSuccess { documents.value = it }
        .onFailure { Toast.makeText(context, it.message?.ifBlank { null } ?: "Failed to load documents", Toast.LENGTH_SHORT).show() }
    isLoading.value = false
}

private suspend fun submitDocument(
    repository: HrRepository,
    context: Context,
    file: File,
    type: String,
    name: String,
    isUploading: MutableState<Boolean>,
    loadDocuments: () -> Unit
) {
    // On success the list is reloaded through the loadDocuments callback. On failure the message,
    // or "Upload failed", shows as a longer toast. The uploading flag is cleared afterwards either
    // way.
    repository.uploadDocument(file, type, name)
        .onSuccess {
            Toast.makeText(context, "Document uploaded", Toast.LENGTH_SHORT).show()
            loadDocuments()
        }
        .onFailure { Toast.makeText(context, it.message?.ifBlank { null } ?: "Upload failed", Toast.LENGTH_LONG).show() }
    isUploading.value = false
}

/**
 * Uses binary units, one decimal place and Locale.US, so the separator is always a dot. Example:
 * 1536 bytes gives 1536 / 1024 = 1.5, shown as "1.5 KB"; 1048576 gives "1.0 MB"; 500 gives "500
 * B".
 */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> "$bytes B"
}

@Composable
private fun DocumentCard(item: DocumentItem) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(42.dp).background(hrPrimary.copy(alpha = 0.1f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Description, contentDescription = null, tint = hrPrimary)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(item.documentName, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // Joins type, size and upload time with bullets. listOfNotNull drops a null upload
                // time instead of printing "null".
                Text(
                    listOfNotNull(typeLabel(item.documentType), formatSize(item.fileSize), item.uploadedAt).joinToString(" • "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.width(8.dp))
            // Unverified documents get the late-status colours and the label "Pending".
            val (bgColor, textColor) = if (item.isVerified) statusPresentBg to statusPresent else statusLateBg to statusLate
            Surface(shape = RoundedCornerShape(12.dp), color = bgColor) {
                Text(
                    if (item.isVerified) "Verified" else "Pending",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = textColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
private fun UploadDocumentDialog(fileName: String, onDismiss: () -> Unit, onSubmit: (String, String) -> Unit) {
    // Starts at the first type code. Both fields reset each time the dialog opens, because the
    // dialog leaves composition when closed.
    val type = remember { mutableStateOf(documentTypes.keys.first()) }
    val name = remember { mutableStateOf("") }

    // Upload does nothing while the name is blank, and sends the trimmed name with the selected
    // type code.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { if (name.value.isNotBlank()) onSubmit(type.value, name.value.trim()) },
                colors = ButtonDefaults.buttonColors(containerColor = hrAccent)
            ) { Text("Upload") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Upload Document", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(fileName, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Document Type", fontSize = 12.sp, color = hrPrimary, fontWeight = FontWeight.SemiBold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Chips show labels but store codes, so onSubmit receives codes such as
                    // "id_proof".
                    items(documentTypes.keys.toList()) { t ->
                        FilterChip(selected = type.value == t, onClick = { type.value = t }, label = { Text(typeLabel(t)) })
                    }
                }
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Document Name") },
                    singleLine = true
                )
            }
        }
    )
}
