/*
 * Describes one notice as read from JSON, with keys mapped by @SerializedName.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * id, title and message have no default. type falls back to "info", and author and created_at fall
 * back to null.
 */
data class UnreadNoticeItem(
    @SerializedName("id")         val id: Int,
    @SerializedName("title")      val title: String,
    @SerializedName("message")    val message: String,
    @SerializedName("type")       val type: String = "info",
    @SerializedName("author")     val author: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
