/*
 * Turns a picked content Uri into a real File in the app's cache, named after the provider's
 * display name when the provider returns one.
 */
package com.pelbevan.wrkmode.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object FileUtil {
    /** Copies a content Uri into the cache folder; null when it can't be read. */
    fun uriToFile(context: Context, uri: Uri): File? = try {
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "upload"
        // The millisecond prefix keeps two copies of the same name apart. File(name).name drops
        // any directory part, so "a/b.pdf" becomes "b.pdf".
        val file = File(context.cacheDir, "${System.currentTimeMillis()}_${File(name).name}")
        // If the stream can't be opened, the result is null and no file is written. Any exception
        // while querying or copying also yields null.
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
            file
        }
    } catch (e: Exception) {
        null
    }
}
