/*
 * Holds a notification's title and message under the JSON keys Gson reads. Type falls back to
 * "info" when Kotlin code builds one without it.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

data class PunchNotification(
    @SerializedName("title")
    val title: String,
    @SerializedName("message")
    val message: String,
    @SerializedName("type")
    val type: String = "info",
    @SerializedName("time")
    val time: String? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("is_late")
    val isLate: Boolean = false
)
