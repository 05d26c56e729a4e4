/*
 * Holds one day's attendance record read from JSON through Gson, with each property bound to its
 * snake_case key by @SerializedName. Times are kept as the raw strings received, not parsed.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so the class has a no-argument constructor. An empty object
 * therefore gives status "not_marked", both punch flags false and every minute and hour counter at
 * zero. Check-in and check-out times and coordinates stay null when their keys are absent.
 */
data class TodayAttendance(
    @SerializedName("has_punched_in")  val hasPunchedIn: Boolean = false,
    @SerializedName("has_punched_out") val hasPunchedOut: Boolean = false,
    @SerializedName("check_in")        val checkIn: String? = null,
    @SerializedName("check_in_latitude")  val checkInLatitude: Double? = null,
    @SerializedName("check_in_longitude") val checkInLongitude: Double? = null,
    @SerializedName("check_out")          val checkOut: String? = null,
    @SerializedName("check_out_latitude") val checkOutLatitude: Double? = null,
    @SerializedName("check_out_longitude") val checkOutLongitude: Double? = null,
    @SerializedName("status") val status: String = "not_marked",
    @SerializedName("late_minutes")           val lateMinutes: Int = 0,
    @SerializedName("early_departure_minutes") val earlyDepartureMinutes: Int = 0,
    @SerializedName("overtime_minutes")       val overtimeMinutes: Int = 0,
    @SerializedName("working_hours")          val workingHours: Float = 0f,
    @SerializedName("sunday_overtime_hours")  val sundayOvertimeHours: Float = 0f,
    @SerializedName("is_sunday")   val isSunday: Boolean = false,
    @SerializedName("is_saturday") val isSaturday: Boolean = false,
)
