/*
 * Gson response wrapper with a success flag and message; data stays null when the JSON omits it.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: T? = null
)
