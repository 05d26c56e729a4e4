/*
 * Holds one attendance entry as Gson maps it from the server's JSON: who the user is, the day and
 * its status, the shift window, check-in and check-out times with their coordinates, four
 * server-computed integer totals and remarks. Only the identity, date and status fields are
 * non-nullable without a default; every other field may be absent.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * Being a data class, equality and copy() cover every constructor field, coordinates and remarks
 * included. The shift fields are nullable, so a key sent as JSON null still ends up null rather
 * than keeping its default of "Default Shift", "09:00:00" or "18:00:00". The calculated counts are
 * plain Ints that fall back to 0.
 */
data class HrAttendanceRecord(
    @SerializedName("id") val id: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("user_type") val userType: String,
    @SerializedName("display_user_type") val displayUserType: String,
    @SerializedName("full_name") val fullName: String,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    @SerializedName("user_identifier") val userIdentifier: String,
    @SerializedName("user_email") val userEmail: String? = null,
    @SerializedName("date") val date: String,
    @SerializedName("formatted_date") val formattedDate: String? = null,
    @SerializedName("status") val status: String,

    // Shift Schedule Details
    @SerializedName("shift_name") val shiftName: String? = "Default Shift", // Set a default
    @SerializedName("shift_start") val shiftStart: String? = "09:00:00",
    @SerializedName("shift_end") val shiftEnd: String? = "18:00:00",

    // Check-in/Check-out Details
    @SerializedName("check_in") val checkIn: String? = null,
    @SerializedName("check_in_formatted") val checkInFormatted: String? = null,
    @SerializedName("check_in_latitude") val checkInLatitude: Double? = null,
    @SerializedName("check_in_longitude") val checkInLongitude: Double? = null,
    @SerializedName("check_out") val checkOut: String? = null,
    @SerializedName("check_out_formatted") val checkOutFormatted: String? = null,
    @SerializedName("check_out_latitude") val checkOutLatitude: Double? = null,
    @SerializedName("check_out_longitude") val checkOutLongitude: Double? = null,

    // Calculated Times
    @SerializedName("calculated_late") val calculatedLate: Int = 0,
    @SerializedName("calculated_overtime") val calculatedOvertime: Int = 0,
    @SerializedName("calculated_effective_ot") val calculatedEffectiveOt: Int = 0,
    @SerializedName("calculated_early") val calculatedEarly: Int = 0,

    @SerializedName("remarks") val remarks: String? = null
) {
    /** Gson builds records through this, so a key the server leaves out keeps its default above. */
    constructor() : this(0, 0, "", "", "", userIdentifier = "", date = "", status = "")
}
