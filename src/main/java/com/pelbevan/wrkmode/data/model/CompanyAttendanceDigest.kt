package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/** Company attendance counts. */
data class CompanyAttendanceDigest(
    @SerializedName("present") val present: Int = 0,
    @SerializedName("late") val late: Int = 0,
    @SerializedName("on_leave") val onLeave: Int = 0,
    @SerializedName("absent") val absent: Int = 0,
    @SerializedName("total_active") val totalActive: Int = 0
)
