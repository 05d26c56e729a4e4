/*
 * Gson model tying a list of attendance records to numeric month and year values.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

data class AttendanceHistoryData(
    @SerializedName("month") val month: Int,
    @SerializedName("year") val year: Int,
    @SerializedName("history") val history: List<AttendanceRecord> = emptyList()
)
