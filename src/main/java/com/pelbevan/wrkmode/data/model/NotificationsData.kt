/*
 * Pairs an unread count with a list of notifications, defaulting to zero and an empty list.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

data class NotificationsData(
    @SerializedName("unread_count") val unreadCount: Int = 0,
    @SerializedName("notifications") val notifications: List<NotificationItem> = emptyList()
)
