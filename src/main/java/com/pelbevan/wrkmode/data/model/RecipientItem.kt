/*
 * Maps one recipient's JSON record through Gson key names, pairing a user ID and a profile ID with
 * non-null text for code, name, type, designation and department.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

data class RecipientItem(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("profile_id") val profileId: Int,
    @SerializedName("code") val code: String,
    @SerializedName("name") val name: String,
    @SerializedName("user_type") val userType: String,
    @SerializedName("designation") val designation: String,
    @SerializedName("department") val department: String
)
