/*
 * Click handler, usable wherever a () -> Unit is expected, that stores its record in the
 * recordForLocation state.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import androidx.compose.runtime.MutableState
import com.pelbevan.wrkmode.data.model.HrAttendanceRecord

internal class SetRecordForLocationAction(
    private val record: HrAttendanceRecord,
    private val recordForLocation: MutableState<HrAttendanceRecord?>
) : Function0<Unit> {
    override fun invoke() {
        recordForLocation.value = record
    }
}
