package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/** The profile that profile.php returns. */
data class ProfileDetails(
    @SerializedName("name") val name: String,
    @SerializedName("email") val email: String,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("employee_code") val employeeCode: String? = null,
    @SerializedName("department") val department: String? = null,
    @SerializedName("designation") val designation: String? = null,
    @SerializedName("date_of_joining") val dateOfJoining: String? = null,
    @SerializedName("profile_picture") val profilePicture: String? = null
)
