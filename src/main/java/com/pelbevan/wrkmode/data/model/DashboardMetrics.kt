/*
 * Carries the dashboard's numeric totals as Gson reads them from the metrics object of the
 * dashboard payload.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor that Gson can use,
 * and a key missing from the JSON keeps its zero.
 */
data class DashboardMetrics(
    @SerializedName("present_days")
    val presentDays: Float = 0f,
    @SerializedName("absent_days")
    val absentDays: Int = 0,
    @SerializedName("pending_tasks")
    val pendingTasks: Int = 0,
    @SerializedName("pending_leaves")
    val pendingLeaves: Int = 0,
    @SerializedName("total_working_hours")
    val totalWorkingHours: Float = 0f,
    @SerializedName("total_late_minutes")
    val totalLateMinutes: Int = 0,
    @SerializedName("total_overtime_minutes")
    val totalOvertimeMinutes: Int = 0,
    @SerializedName("total_early_departure_minutes")
    val totalEarlyDepartureMinutes: Int = 0,
    @SerializedName("total_sunday_overtime_hours")
    val totalSundayOvertimeHours: Float = 0f,
)
