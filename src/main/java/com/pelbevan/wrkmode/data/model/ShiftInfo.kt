/*
 * Carries one shift's name, time strings and weekend flags, mapped from snake_case JSON keys by
 * Gson.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * The constructor defaults describe a 10:30:00 to 18:30:00 "Morning Shift" with both weekend flags
 * false.
 */
data class ShiftInfo(
    @SerializedName("name")
    val name: String? = "Morning Shift",
    @SerializedName("start_time")
    val startTime: String? = "10:30:00",
    @SerializedName("end_time")
    val endTime: String? = "18:30:00",
    @SerializedName("effective_end_time")
    val effectiveEndTime: String? = null,
    @SerializedName("is_saturday")
    val isSaturday: Boolean = false,
    @SerializedName("is_sunday")
    val isSunday: Boolean = false
)
