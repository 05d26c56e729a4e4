/*
 * Declares the backend's HTTP endpoints as suspend functions. Each relative path picks a PHP
 * script and often a fixed action query value, resolved against the base URL that
 * ApiClient.getService gives to Retrofit. Map bodies go through the Gson converter as JSON
 * objects, and every reply is unwrapped into ApiResponse of the endpoint's data type. The service
 * is used only through ApiClient, whose interceptor adds the stored token headers to every call.
 * @JvmSuppressWildcards keeps the Map parameters free of Java wildcard types, which Retrofit does
 * not accept as parameter types.
 */
package com.pelbevan.wrkmode.data.api

import com.pelbevan.wrkmode.data.model.ApiResponse
import com.pelbevan.wrkmode.data.model.AttendanceHistoryData
import com.pelbevan.wrkmode.data.model.AuthData
import com.pelbevan.wrkmode.data.model.DashboardData
import com.pelbevan.wrkmode.data.model.DocumentsData
import com.pelbevan.wrkmode.data.model.HrAttendanceData
import com.pelbevan.wrkmode.data.model.LeavesData
import com.pelbevan.wrkmode.data.model.NotificationsData
import com.pelbevan.wrkmode.data.model.ProfileData
import com.pelbevan.wrkmode.data.model.PunchResult
import com.pelbevan.wrkmode.data.model.RecipientsData
import com.pelbevan.wrkmode.data.model.TasksData
import com.pelbevan.wrkmode.data.model.UploadDocResult
import com.pelbevan.wrkmode.data.model.UploadPhotoResult
import com.pelbevan.wrkmode.data.model.User
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit Service interface for the PHP REST backend.
 */
@JvmSuppressWildcards
interface HrApiService {

    // --- Auth APIs ---
    @POST("auth.php?action=login")
    suspend fun login(@Body body: Map<String, String>): ApiResponse<AuthData>

    /**
     * No body is sent, so the session to end is known only from the token headers the interceptor
     * adds.
     */
    @POST("auth.php?action=logout")
    suspend fun logout(): ApiResponse<Any>

    /**
     * The data is read as a map with string keys and User values, so a caller must pick the user
     * out by key.
     */
    @GET("auth.php?action=me")
    suspend fun getMe(): ApiResponse<Map<String, User>>

    // --- Dashboard API ---
    @GET("dashboard.php")
    suspend fun getDashboard(): ApiResponse<DashboardData>

    // --- Attendance APIs ---
    @POST("attendance.php?action=punch_in")
    suspend fun punchIn(@Body body: Map<String, Any?>): ApiResponse<PunchResult>

    @POST("attendance.php?action=punch_out")
    suspend fun punchOut(@Body body: Map<String, Any?>): ApiResponse<PunchResult>

    /**
     * Retrofit appends these after the fixed action, e.g. month 3 and year 2024 give
     * attendance.php?action=history&month=3&year=2024.
     */
    @GET("attendance.php?action=history")
    suspend fun getAttendanceHistory(
        @Query("month") month: Int,
        @Query("year") year: Int
    ): ApiResponse<AttendanceHistoryData>

    // --- HR Mark Attendance APIs ---
    @POST("hr_attendance.php?action=mark")
    suspend fun markHrAttendance(@Body body: Map<String, Any?>): ApiResponse<Any>

    /**
     * Retrofit leaves out a query parameter whose value is null, so only the given filters are
     * sent. A call with no arguments still sends filter_user_type=all and date_range=daily.
     */
    @GET("hr_attendance.php?action=list")
    suspend fun getHrAttendance(
        @Query("filter_user_type") filterUserType: String = "all",
        @Query("date_range") dateRange: String = "daily",
        @Query("daily_date") dailyDate: String? = null,
        @Query("month") month: Int? = null,
        @Query("year") year: Int? = null,
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
        @Query("user_id") userId: Int? = null,
        @Query("user_type") userType: String? = null
    ): ApiResponse<HrAttendanceData>

    /**
     * The Int value type means the JSON body can hold only numbers.
     */
    @POST("hr_attendance.php?action=delete")
    suspend fun deleteHrAttendance(@Body body: Map<String, Int>): ApiResponse<Any>

    /**
     * Values may be of mixed types but not null, unlike the Any? maps used by mark and apply.
     */
    @POST("hr_attendance.php?action=add_remark")
    suspend fun addHrAttendanceRemark(@Body body: Map<String, Any>): ApiResponse<Any>

    // --- Leave Management APIs ---
    @POST("leaves.php?action=apply")
    suspend fun applyLeave(@Body body: Map<String, Any?>): ApiResponse<Any>

    @POST("leaves.php?action=approve")
    suspend fun approveLeave(@Body body: Map<String, Int>): ApiResponse<Any>

    /**
     * Reject takes mixed value types, while approve and cancel accept only integer values.
     */
    @POST("leaves.php?action=reject")
    suspend fun rejectLeave(@Body body: Map<String, Any>): ApiResponse<Any>

    @POST("leaves.php?action=cancel")
    suspend fun cancelLeave(@Body body: Map<String, Int>): ApiResponse<Any>

    /**
     * Takes no filter, so which leaves come back is up to the server and the token sent.
     */
    @GET("leaves.php?action=list")
    suspend fun getLeaves(): ApiResponse<LeavesData>

    // --- Tasks APIs ---
    @POST("tasks.php?action=create")
    suspend fun createTask(@Body body: Map<String, String>): ApiResponse<Any>

    @POST("tasks.php?action=update_status")
    suspend fun updateTaskStatus(@Body body: Map<String, Any>): ApiResponse<Any>

    @GET("tasks.php?action=list")
    suspend fun getTasks(): ApiResponse<TasksData>

    // --- Notifications APIs ---
    @POST("notifications.php?action=mark_read")
    suspend fun markNotificationRead(@Body body: Map<String, Int>): ApiResponse<Any>

    @POST("notifications.php?action=mark_all_read")
    suspend fun markAllNotificationsRead(): ApiResponse<Any>

    /**
     * The limit is always sent and is 30 unless the caller passes another value.
     */
    @GET("notifications.php")
    suspend fun getNotifications(@Query("limit") limit: Int = 30): ApiResponse<NotificationsData>

    // --- Notice Board (broadcast) APIs ---
    @GET("notifications.php?action=get_recipients")
    suspend fun getNoticeRecipients(): ApiResponse<RecipientsData>

    /**
     * The Any? value type lets callers put null entries in the notice body.
     */
    @POST("notifications.php?action=create_notice")
    suspend fun broadcastNotice(@Body body: Map<String, Any?>): ApiResponse<Any>

    @POST("notifications.php?action=delete_notice")
    suspend fun deleteNotice(@Body body: Map<String, Int>): ApiResponse<Any>

    // --- Profile API ---
    @GET("profile.php")
    suspend fun getProfile(): ApiResponse<ProfileData>

    // --- Document Management APIs ---
    @GET("upload.php?action=list_documents")
    suspend fun getDocuments(): ApiResponse<DocumentsData>

    @Multipart
    @POST("upload.php?action=document")
    suspend fun uploadDocument(
        @Part document: MultipartBody.Part,
        @Part("document_type") docType: RequestBody,
        @Part("document_name") docName: RequestBody
    ): ApiResponse<UploadDocResult>

    // --- File Uploads APIs ---
    @Multipart
    @POST("upload.php?action=profile_photo")
    suspend fun uploadProfilePhoto(
        @Part photo: MultipartBody.Part
    ): ApiResponse<UploadPhotoResult>
}
