/*
 * Fetches leave data once and writes it into Compose state holders, or shows a short toast when
 * the fetch fails.
 */
package com.pelbevan.wrkmode.ui.screens.leaves

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.pelbevan.wrkmode.data.model.LeaveRequestItem
import com.pelbevan.wrkmode.data.model.LeaveType
import com.pelbevan.wrkmode.data.repository.HrRepository

private suspend fun loadLeaves(
    repository: HrRepository,
    context: Context,
    isLoading: MutableState<Boolean>,
    requestsState: MutableState<List<LeaveRequestItem>>,
    leaveTypesState: MutableState<List<LeaveType>>,
) {
    val result = repository.getLeaves()
    // Cleared before branching, so loading ends on success and failure alike.
    isLoading.value = false
    if (result.isSuccess) {
        leaveTypesState.value = result.getOrNull()?.leaveTypes ?: emptyList()
        requestsState.value = result.getOrNull()?.requests ?: emptyList()
    } else {
        // Both lists keep their previous values, and the fixed text is shown when the exception
        // has no message.
        Toast.makeText(context, result.exceptionOrNull()?.message ?: "Failed to load leaves", Toast.LENGTH_SHORT).show()
    }
}
