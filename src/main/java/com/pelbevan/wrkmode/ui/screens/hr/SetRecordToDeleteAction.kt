/*
 * Click handler, usable wherever a () -> Unit is expected, that stores its record in the
 * recordToDelete state.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import androidx.compose.runtime.MutableState
import com.pelbevan.wrkmode.data.model.HrAttendanceRecord

internal class SetRecordToDeleteAction(
    private val record: HrAttendanceRecord,
    private val recordToDelete: MutableState<HrAttendanceRecord?>
) : Function0<Unit> {
    override fun invoke() {
        recordToDelete.value = record
    }
}
