/*
 * Wraps one ProfileDetails read from the JSON key profile, with no default value.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

data class ProfileData(
    @SerializedName("profile") val profile: ProfileDetails
)
