/*
 * Pairs the token string with its user object, as Gson maps them.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

data class AuthData(
    @SerializedName("token") val token: String,
    @SerializedName("user") val user: User
)
