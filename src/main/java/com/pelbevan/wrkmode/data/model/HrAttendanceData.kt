package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * Attendance summary and records, with individual and shift options, from the HR attendance API.
 */
data class HrAttendanceData(
    @SerializedName("summary")
    val summary: HrAttendanceSummary,
    @SerializedName("records")
    val records: List<HrAttendanceRecord> = emptyList(),
    @SerializedName("individuals")
    val individuals: List<HrIndividualOption> = emptyList(),
    @SerializedName("shifts")
    val shifts: List<HrShiftOption> = emptyList()
)
