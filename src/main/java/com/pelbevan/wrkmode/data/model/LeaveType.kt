/*
 * Describes one leave type and its yearly allowance figures, each mapped from a snake_case JSON
 * key.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * Allowances are whole Int days while used, pending and remaining days are Float for half days;
 * defaults give 12 days with none used.
 */
data class LeaveType(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("max_days_per_year") val maxDaysPerYear: Int = 12,
    @SerializedName("days_allowed") val daysAllowed: Int = 12,
    @SerializedName("used_days") val usedDays: Float = 0f,
    @SerializedName("pending_days") val pendingDays: Float = 0f,
    @SerializedName("remaining_days") val remainingDays: Float = 12f,
    @SerializedName("usage_percentage") val usagePercentage: Float = 0f,
    @SerializedName("is_paid") val isPaid: Boolean = true,
    @SerializedName("color") val color: String? = null,
    @SerializedName("icon") val icon: String? = null
)
