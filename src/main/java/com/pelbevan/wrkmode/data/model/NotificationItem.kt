/*
 * Holds one notification read from JSON, with each property bound by @SerializedName to its
 * snake_case key for Gson.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * id, userId, title and message have no default, so Kotlin callers must pass them; the other
 * properties fall back to the values shown, most of them null.
 */
data class NotificationItem(
    @SerializedName("id") val id: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("user_type") val userType: String? = null,
    @SerializedName("title") val title: String,
    @SerializedName("message") val message: String,
    @SerializedName("type") val type: String = "info",
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("related_entity") val relatedEntity: String? = "attendance",
    @SerializedName("related_entity_id") val relatedEntityId: Int? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("time_formatted") val timeFormatted: String? = null,
    @SerializedName("date_formatted") val dateFormatted: String? = null,
    @SerializedName("related_user_name") val relatedUserName: String? = null
)
