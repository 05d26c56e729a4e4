/*
 * Describes the outcome of a punch, with each field named by its snake_case JSON key for Gson. It
 * holds check-in and check-out times, formatted text and coordinates, plus late, early-departure
 * and overtime figures, weekend flags, status and an optional nested PunchNotification. In Kotlin
 * construction, the in/out fields default to null, counters to zero and flags to false.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * Minute fields are whole Int counts, while hour fields are Float, so workingHours can carry 7.5.
 * isLate is stored on its own and is not derived from lateMinutes here.
 */
data class PunchResult(
    // Check In
    @SerializedName("check_in")
    val checkIn: String? = null,
    @SerializedName("check_in_formatted")
    val checkInFormatted: String? = null,
    @SerializedName("check_in_latitude")
    val checkInLatitude: Double? = null,
    @SerializedName("check_in_longitude")
    val checkInLongitude: Double? = null,

    // Check Out
    @SerializedName("check_out")
    val checkOut: String? = null,
    @SerializedName("check_out_formatted")
    val checkOutFormatted: String? = null,
    @SerializedName("check_out_latitude")
    val checkOutLatitude: Double? = null,
    @SerializedName("check_out_longitude")
    val checkOutLongitude: Double? = null,

    // Late
    @SerializedName("late_minutes")
    val lateMinutes: Int = 0,
    @SerializedName("is_late")
    val isLate: Boolean = false,

    // Early Departure
    @SerializedName("early_departure_minutes")
    val earlyDepartureMinutes: Int = 0,

    // Overtime
    @SerializedName("overtime_minutes")
    val overtimeMinutes: Int = 0,
    @SerializedName("working_hours")
    val workingHours: Float = 0f,
    @SerializedName("sunday_overtime_hours")
    val sundayOvertimeHours: Float = 0f,
    @SerializedName("is_sunday")
    val isSunday: Boolean = false,
    @SerializedName("is_saturday")
    val isSaturday: Boolean = false,

    // Status
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("status_desc")
    val statusDesc: String? = null,

    // Notification
    @SerializedName("notification")
    val notification: PunchNotification? = null
)
