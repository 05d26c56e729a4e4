/*
 * Wraps each call to the HR backend in a Kotlin Result. Every method builds a request body, map or
 * multipart parts, and sends it through the current HrApiService. It then turns the response
 * envelope (success flag, optional data, message) into a success or a failure. Thrown exceptions
 * are caught and returned as failures, so callers never see them thrown; logout is the one method
 * that returns nothing. Session state is held in SessionManager: login writes the token and user
 * into it and logout clears it. Punch-in and punch-out check their coordinates locally and fail
 * before any network call if the location is unusable.
 */
package com.pelbevan.wrkmode.data.repository

import com.pelbevan.wrkmode.data.api.ApiClient
import com.pelbevan.wrkmode.data.api.HrApiService
import com.pelbevan.wrkmode.data.local.SessionManager
import com.pelbevan.wrkmode.data.model.AttendanceHistoryData
import com.pelbevan.wrkmode.data.model.AuthData
import com.pelbevan.wrkmode.data.model.DashboardData
import com.pelbevan.wrkmode.data.model.DocumentItem
import com.pelbevan.wrkmode.data.model.HrAttendanceData
import com.pelbevan.wrkmode.data.model.LeavesData
import com.pelbevan.wrkmode.data.model.NotificationsData
import com.pelbevan.wrkmode.data.model.ProfileDetails
import com.pelbevan.wrkmode.data.model.PunchResult
import com.pelbevan.wrkmode.data.model.RecipientItem
import com.pelbevan.wrkmode.data.model.TaskItem
import com.pelbevan.wrkmode.data.model.UploadDocResult
import com.pelbevan.wrkmode.data.model.UploadPhotoResult
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/**
 * Both dependencies come in through the constructor. sessionManager is public, so callers can read
 * the session that login and logout maintain.
 */
class HrRepository(private val apiClient: ApiClient, val sessionManager: SessionManager) {

    /**
     * A getter with no backing field, so apiClient.getService() is called again on every call. If
     * ApiClient swaps its service, later calls use the new one.
     */
    private val api: HrApiService get() = apiClient.getService()

    // ─── Auth ─────────────────────────────────────────────────────────────

    suspend fun login(email: String, pass: String): Result<AuthData> = try {
        // Credentials are sent as a plain map with the keys "email" and "password".
        val resp = api.login(mapOf("email" to email, "password" to pass))
        // A response with success set but data null still counts as a failure. When the server
        // message is blank or whitespace, the failure falls back to "Invalid credentials".
        if (resp.success && resp.data != null) {
            // The session is saved before the success is returned, so any caller that reads
            // sessionManager after a successful login already finds the token and user there.
            sessionManager.saveAuth(resp.data.token, resp.data.user)
            Result.success(resp.data)
        } else Result.failure(Exception(resp.message.ifBlank { "Invalid credentials" }))
    } catch (e: Exception) {
        // Coroutine cancellation throws CancellationException, which is an Exception, so this
        // catch also turns a cancelled login into a failed Result.
        Result.failure(e)
    }

    // ─── Dashboard ────────────────────────────────────────────────────────

    suspend fun getDashboard(): Result<DashboardData> = try {
        val resp = api.getDashboard()
        // Unlike login, there is no fallback text here, so the failure's message is whatever the
        // server sent, possibly empty.
        if (resp.success && resp.data != null) Result.success(resp.data)
        else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ─── Attendance ───────────────────────────────────────────────────────

    suspend fun punchIn(lat: Double?, lng: Double?, qrToken: String?): Result<PunchResult> {
        // Enforce mandatory location validation
        if (lat == null || lng == null || lat == 0.0 || lng == 0.0) {
            // A coordinate of exactly 0.0 is treated the same as a missing one. For example,
            // lat=0.0 with lng=12.5 is rejected here and the API is never called.
            return Result.failure(Exception("GPS location is strictly required for check-in. Attendance cannot be recorded without location."))
        }
        return try {
            // The body is mutable so that optional fields can be added. A blank qrToken such as "
            // " is left out entirely rather than sent empty.
            val body = mutableMapOf<String, Any?>("latitude" to lat, "longitude" to lng)
            if (!qrToken.isNullOrBlank()) body["qr_token"] = qrToken
            val resp = api.punchIn(body)
            if (resp.success && resp.data != null) Result.success(resp.data) else Result.failure(Exception(resp.message))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Uses the same location check as punchIn, but the body never carries a QR token.
     */
    suspend fun punchOut(lat: Double?, lng: Double?): Result<PunchResult> {
        // Enforce mandatory location validation
        if (lat == null || lng == null || lat == 0.0 || lng == 0.0) {
            return Result.failure(Exception("GPS location is strictly required for check-out. Attendance cannot be recorded without location."))
        }
        return try {
            val body = mutableMapOf<String, Any?>("latitude" to lat, "longitude" to lng)
            val resp = api.punchOut(body)
            if (resp.success && resp.data != null) Result.success(resp.data) else Result.failure(Exception(resp.message))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getAttendanceHistory(month: Int, year: Int): Result<AttendanceHistoryData> = try {
        // month and year are passed through unchecked; any range check happens outside this
        // method.
        val resp = api.getAttendanceHistory(month, year)
        if (resp.success && resp.data != null) Result.success(resp.data) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ─── Leaves ───────────────────────────────────────────────────────────

    suspend fun getLeaves(): Result<LeavesData> = try {
        val resp = api.getLeaves()
        if (resp.success && resp.data != null) Result.success(resp.data) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun applyLeave(leaveTypeId: Int, startDate: String, endDate: String, reason: String,
                            halfDay: Boolean = false, halfDaySession: String = "first"): Result<String> = try {
        // The half_day flag is sent as 1 or 0, not as a boolean. half_day_session is always
        // included, even when halfDay is false, and defaults to "first".
        val body = mapOf(
            "leave_type_id" to leaveTypeId,
            "start_date" to startDate,
            "end_date" to endDate,
            "reason" to reason,
            "half_day" to (if (halfDay) 1 else 0),
            "half_day_session" to halfDaySession
        )
        val resp = api.applyLeave(body)
        // Only the success flag is checked here. A success carries the server's message text as
        // its value, since this call returns no data object.
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun cancelLeave(leaveId: Int): Result<String> = try {
        val body: Map<String, Int> = mapOf("leave_id" to leaveId)
        val resp = api.cancelLeave(body)
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ─── Tasks ────────────────────────────────────────────────────────────

    suspend fun getTasks(): Result<List<TaskItem>> = try {
        val resp = api.getTasks()
        // The list is unwrapped from the data wrapper, so callers receive the TaskItem list
        // directly.
        if (resp.success && resp.data != null) Result.success(resp.data.tasks) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun updateTaskStatus(taskId: Int, status: String): Result<String> = try {
        // Declared as Map<String, Any> because the body mixes an Int id with a String status.
        val body: Map<String, Any> = mapOf("task_id" to taskId, "status" to status)
        val resp = api.updateTaskStatus(body)
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun createTask(
        title: String,
        description: String,
        deadline: String,
        priority: String
    ): Result<String> = try {
        val body: Map<String, String> = mapOf(
            "title" to title,
            "description" to description,
            "deadline" to deadline,
            "priority" to priority
        )
        val resp = api.createTask(body)
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ─── Profile & Documents ──────────────────────────────────────────────

    suspend fun getProfile(): Result<ProfileDetails> = try {
        val resp = api.getProfile()
        // Only the nested profile object is returned; everything else in data is dropped.
        if (resp.success && resp.data != null) Result.success(resp.data.profile) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun uploadProfilePhoto(file: File): Result<UploadPhotoResult> = try {
        // asRequestBody reads the file only when the request is written. A missing or unreadable
        // file therefore fails inside the api call and is caught below as a failure.
        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        // The part is named "photo" and uses the local file name as the uploaded filename.
        val multipart = MultipartBody.Part.createFormData("photo", file.name, requestFile)
        val resp = api.uploadProfilePhoto(multipart)
        if (resp.success && resp.data != null) Result.success(resp.data) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun uploadDocument(
        file: File,
        docType: String,
        docName: String
    ): Result<UploadDocResult> = try {
        val requestFile = file.asRequestBody("application/*".toMediaTypeOrNull())
        val multipartFile = MultipartBody.Part.createFormData("document", file.name, requestFile)

        // The type and name go as separate text/plain parts alongside the file, in the argument
        // order uploadDocument expects.
        val typeBody = docType.toRequestBody("text/plain".toMediaTypeOrNull())
        val nameBody = docName.toRequestBody("text/plain".toMediaTypeOrNull())

        val resp = api.uploadDocument(multipartFile, typeBody, nameBody)
        if (resp.success && resp.data != null) Result.success(resp.data) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun getDocuments(): Result<List<DocumentItem>> = try {
        val resp = api.getDocuments()
        // As with tasks, the documents list is unwrapped from its wrapper.
        if (resp.success && resp.data != null) Result.success(resp.data.documents) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun logout() {
        // The local session is cleared even if the server call fails
        try {
            // Any failure of the server call is swallowed on purpose, so logout never throws from
            // here.
            api.logout()
        } catch (e: Exception) {
        }
        // Runs after the server call returns or fails, so the local session is always cleared
        // last.
        sessionManager.clearSession()
    }

    // ─── HR Master Attendance ─────────────────────────────────────────────

    suspend fun getHrAttendance(
        filterUserType: String = "all",
        dateRange: String = "daily",
        dailyDate: String? = null,
        month: Int? = null,
        year: Int? = null,
        startDate: String? = null,
        endDate: String? = null,
        userId: Int? = null,
        userType: String? = null
    ): Result<HrAttendanceData> = try {
        // All nine filters are passed positionally, including nulls, so their order must match the
        // HrApiService signature exactly.
        val resp = api.getHrAttendance(
            filterUserType,
            dateRange,
            dailyDate,
            month,
            year,
            startDate,
            endDate,
            userId,
            userType
        )
        if (resp.success && resp.data != null) Result.success(resp.data) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun markHrAttendance(
        userId: Int,
        userType: String,
        date: String,
        status: String,
        checkIn: String,
        checkOut: String?,
        remarks: String,
        editAttendanceId: Int? = null,
        latitude: Double? = null,
        longitude: Double? = null
    ): Result<String> = try {
        // check_out may be null and stays in the map with a null value instead of being dropped.
        val body = mutableMapOf<String, Any?>(
            "user_id" to userId,
            "user_type" to userType,
            "date" to date,
            "status" to status,
            "check_in" to checkIn,
            "check_out" to checkOut,
            "remarks" to remarks
        )
        // Coordinates are attached only when a valid location is available
        if (latitude != null && longitude != null && latitude != 0.0 && longitude != 0.0) {
            // One coordinate pair is written to several keys. For example, lat 12.9 and lng 77.6
            // fill latitude, longitude, in_latitude and in_longitude, and fill out_latitude and
            // out_longitude only when checkOut is non-blank.
            body["latitude"] = latitude
            body["longitude"] = longitude
            body["in_latitude"] = latitude
            body["in_longitude"] = longitude
            if (!checkOut.isNullOrBlank()) {
                body["out_latitude"] = latitude
                body["out_longitude"] = longitude
            }
        }
        // A null or non-positive id leaves edit_attendance_id out, so the request carries no
        // record to edit.
        if (editAttendanceId != null && editAttendanceId > 0) {
            body["edit_attendance_id"] = editAttendanceId
        }
        val resp = api.markHrAttendance(body)
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun addHrAttendanceRemark(attendanceId: Int, remark: String): Result<String> = try {
        // The inferred map type is Map<String, Any>, since it holds an Int id and a String remark.
        val body = mapOf("attendance_id" to attendanceId, "remark" to remark)
        val resp = api.addHrAttendanceRemark(body)
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun deleteHrAttendance(attendanceId: Int): Result<String> = try {
        val body = mapOf("attendance_id" to attendanceId)
        val resp = api.deleteHrAttendance(body)
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ─── Notifications ────────────────────────────────────────────────────

    suspend fun getNotifications(limit: Int = 30): Result<NotificationsData> = try {
        // When no limit is given, 30 notifications are requested.
        val resp = api.getNotifications(limit)
        if (resp.success && resp.data != null) Result.success(resp.data) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun markNotificationRead(id: Int): Result<String> = try {
        val body: Map<String, Int> = mapOf("id" to id)
        val resp = api.markNotificationRead(body)
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun markAllNotificationsRead(): Result<String> = try {
        val resp = api.markAllNotificationsRead()
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ─── HR Approval Pipeline ─────────────────────────────────────────────

    suspend fun approveLeave(leaveId: Int): Result<String> = try {
        val body: Map<String, Int> = mapOf("leave_id" to leaveId)
        val resp = api.approveLeave(body)
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun rejectLeave(leaveId: Int, reason: String): Result<String> = try {
        // The reason goes under the key rejection_reason, not reason.
        val body: Map<String, Any> = mapOf("leave_id" to leaveId, "rejection_reason" to reason)
        val resp = api.rejectLeave(body)
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ─── Broadcasting Notices ─────────────────────────────────────────────

    suspend fun getNoticeRecipients(): Result<List<RecipientItem>> = try {
        val resp = api.getNoticeRecipients()
        if (resp.success && resp.data != null) Result.success(resp.data.recipients) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun broadcastNotice(
        title: String,
        message: String,
        type: String = "info",
        target: String = "all",
        author: String = "HR Management",
        targetUserId: Int? = null,
        targetUserType: String? = null
    ): Result<String> = try {
        // Values are typed Any, not Any?, so only non-null values can be added; optional fields
        // are added below only when present.
        val body = mutableMapOf<String, Any>(
            "title" to title,
            "message" to message,
            "type" to type,
            "target" to target,
            "author" to author
        )
        // targetUserType is considered only when a positive targetUserId is present. A type given
        // without an id is silently dropped, and target stays as passed (default "all").
        if (targetUserId != null && targetUserId > 0) {
            body["target_user_id"] = targetUserId
            if (!targetUserType.isNullOrBlank()) body["target_user_type"] = targetUserType
        }
        val resp = api.broadcastNotice(body)
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun deleteNotice(noticeId: Int): Result<String> = try {
        // The notice id is sent under the generic key "id", the same key markNotificationRead
        // uses.
        val body: Map<String, Int> = mapOf("id" to noticeId)
        val resp = api.deleteNotice(body)
        if (resp.success) Result.success(resp.message) else Result.failure(Exception(resp.message))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
