/*
 * Click handler that opens the mark dialog filled in with one record. The record is stored before
 * the flag is set, so the dialog sees it when it opens.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import androidx.compose.runtime.MutableState
import com.pelbevan.wrkmode.data.model.HrAttendanceRecord

internal class EditRecordAction(
    private val record: HrAttendanceRecord,
    private val recordToEdit: MutableState<HrAttendanceRecord?>,
    private val showMarkDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        recordToEdit.value = record
        showMarkDialog.value = true
    }
}
