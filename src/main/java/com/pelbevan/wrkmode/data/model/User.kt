package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/** The signed-in user as auth.php and dashboard.php send it. */
data class User(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("email") val email: String,
    @SerializedName("role") val role: String
)
