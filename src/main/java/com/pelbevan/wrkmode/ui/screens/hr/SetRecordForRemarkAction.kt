/*
 * Click handler, usable wherever a () -> Unit is expected, that stores its record in the
 * recordForRemark state.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import androidx.compose.runtime.MutableState
import com.pelbevan.wrkmode.data.model.HrAttendanceRecord

internal class SetRecordForRemarkAction(
    private val record: HrAttendanceRecord,
    private val recordForRemark: MutableState<HrAttendanceRecord?>
) : Function0<Unit> {
    override fun invoke() {
        recordForRemark.value = record
    }
}
