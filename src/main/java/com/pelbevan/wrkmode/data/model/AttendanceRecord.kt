/*
 * Maps one attendance entry from JSON through Gson serialized names: check-in and check-out times
 * with their coordinates, minutes late, early and overtime, working and Sunday overtime hours, and
 * Sunday and Saturday flags.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id, date and status have no default; the nullable formatted date, check-in and check-out
 * times and coordinates stay null when the JSON leaves them out.
 */
data class AttendanceRecord(
    @SerializedName("id") val id: Int,
    @SerializedName("date") val date: String,
    @SerializedName("formatted_date") val formattedDate: String? = null,
    @SerializedName("check_in") val checkIn: String? = null,
    @SerializedName("check_in_latitude") val checkInLatitude: Double? = null,
    @SerializedName("check_in_longitude") val checkInLongitude: Double? = null,
    @SerializedName("check_out") val checkOut: String? = null,
    @SerializedName("check_out_latitude") val checkOutLatitude: Double? = null,
    @SerializedName("check_out_longitude") val checkOutLongitude: Double? = null,
    @SerializedName("status") val status: String,
    @SerializedName("late_minutes") val lateMinutes: Int = 0,
    @SerializedName("early_departure_minutes") val earlyDepartureMinutes: Int = 0,
    @SerializedName("overtime_minutes") val overtimeMinutes: Int = 0,
    @SerializedName("working_hours") val workingHours: Float = 0f,
    @SerializedName("sunday_overtime_hours") val sundayOvertimeHours: Float = 0f,
    @SerializedName("is_sunday") val isSunday: Boolean = false,
    @SerializedName("is_saturday") val isSaturday: Boolean = false
)
