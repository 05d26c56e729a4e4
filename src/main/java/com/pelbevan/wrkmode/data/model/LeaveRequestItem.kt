/*
 * Holds one leave request decoded by Gson, with each property bound to a snake_case JSON key
 * through its SerializedName annotation.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * Dates and status stay raw strings, totalDays is a Float so half-day counts such as 0.5 fit, and
 * the optional fields default to null.
 */
data class LeaveRequestItem(
    @SerializedName("id") val id: Int,
    @SerializedName("leave_type_name") val leaveTypeName: String,
    @SerializedName("start_date") val startDate: String,
    @SerializedName("end_date") val endDate: String,
    @SerializedName("total_days") val totalDays: Float,
    @SerializedName("reason") val reason: String,
    @SerializedName("status") val status: String,
    @SerializedName("half_day") val halfDay: Boolean = false,
    @SerializedName("half_day_session") val halfDaySession: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("rejection_reason") val rejectionReason: String? = null,
    @SerializedName("applicant_name") val applicantName: String? = null,
    @SerializedName("applicant_code") val applicantCode: String? = null,
    @SerializedName("department_name") val departmentName: String? = null
)
