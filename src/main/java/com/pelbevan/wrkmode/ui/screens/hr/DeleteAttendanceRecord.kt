/*
 * Deletes an attendance record through the repository and toasts the outcome. On success it calls
 * loadAttendanceData so the list is fetched again.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import android.content.Context
import android.widget.Toast
import com.pelbevan.wrkmode.data.repository.HrRepository

internal suspend fun deleteAttendanceRecord(
    repository: HrRepository,
    id: Int,
    context: Context,
    loadAttendanceData: () -> Unit
) {
    val res = repository.deleteHrAttendance(id)
    if (res.isSuccess) {
        Toast.makeText(context, "Deleted successfully", Toast.LENGTH_SHORT).show()
        loadAttendanceData()
    } else {
        // Shows the exception's message when there is one, otherwise a generic failure text.
        Toast.makeText(context, res.exceptionOrNull()?.message ?: "Delete failed", Toast.LENGTH_SHORT).show()
    }
}
