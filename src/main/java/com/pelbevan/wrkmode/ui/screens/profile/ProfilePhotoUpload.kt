/*
 * Turns a picked image URI into a file and uploads it through the repository, resetting the
 * caller's uploading flag and showing a toast whether the file can't be made, the upload succeeds
 * or it fails.
 */
package com.pelbevan.wrkmode.ui.screens.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.util.FileUtil

internal suspend fun uploadProfilePhoto(
    context: Context,
    uri: Uri,
    repository: HrRepository,
    loadData: () -> Unit,
    isUploadingPhoto: MutableState<Boolean>,
) {
    val photoFile = FileUtil.uriToFile(context, uri)
    // A null file stops here before any upload, and the flag is reset so the screen leaves its
    // uploading state.
    if (photoFile == null) {
        isUploadingPhoto.value = false
        Toast.makeText(context, "Could not open selected image", Toast.LENGTH_SHORT).show()
        return
    }

    repository.uploadProfilePhoto(photoFile)
        .onSuccess {
            isUploadingPhoto.value = false
            Toast.makeText(context, "Photo updated successfully!", Toast.LENGTH_SHORT).show()
            // loadData runs only after success; a failed upload leaves the current data as it is.
            loadData()
        }
        .onFailure {
            isUploadingPhoto.value = false
            // Uses a fixed message when the exception carries none.
            Toast.makeText(context, it.message ?: "Upload failed", Toast.LENGTH_LONG).show()
        }
}
