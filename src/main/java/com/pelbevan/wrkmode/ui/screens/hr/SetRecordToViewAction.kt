/*
 * Click handler, usable wherever a () -> Unit is expected, that stores its record in the
 * recordToView state.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import androidx.compose.runtime.MutableState
import com.pelbevan.wrkmode.data.model.HrAttendanceRecord

internal class SetRecordToViewAction(
    private val record: HrAttendanceRecord,
    private val recordToView: MutableState<HrAttendanceRecord?>
) : Function0<Unit> {
    override fun invoke() {
        recordToView.value = record
    }
}
