/*
 * Maps the dashboard JSON payload onto Kotlin properties through Gson, each filled from the
 * snake_case key in its SerializedName, with nested objects going to their own model classes.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * The three trailing objects are nullable, so callers must handle their absence.
 */
data class DashboardData(
    @SerializedName("user")
    val user: User,
    @SerializedName("today_date")
    val todayDate: String,
    @SerializedName("today_formatted")
    val todayFormatted: String,
    @SerializedName("shift")
    val shift: ShiftInfo,
    @SerializedName("today_attendance")
    val todayAttendance: TodayAttendance,
    @SerializedName("metrics")
    val metrics: DashboardMetrics,
    @SerializedName("recent_tasks")
    val recentTasks: List<TaskItem> = emptyList(),
    @SerializedName("upcoming_holidays")
    val upcomingHolidays: List<HolidayItem> = emptyList(),
    @SerializedName("unread_notice")
    val unreadNotice: UnreadNoticeItem? = null,
    @SerializedName("company_attendance_digest")
    val companyAttendanceDigest: CompanyAttendanceDigest? = null,
    @SerializedName("office_location")
    val officeLocation: OfficeLocation? = null,
)
