package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/** Counts over the records that hr_attendance.php lists. */
data class HrAttendanceSummary(
    @SerializedName("total") val total: Int = 0,
    @SerializedName("present") val present: Int = 0,
    @SerializedName("late") val late: Int = 0,
    @SerializedName("absent") val absent: Int = 0,
    @SerializedName("on_leave") val onLeave: Int = 0
)
