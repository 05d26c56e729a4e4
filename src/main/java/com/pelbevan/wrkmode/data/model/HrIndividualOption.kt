package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/** A person the HR attendance filters and the mark dialog can pick. */
data class HrIndividualOption(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("user_type") val userType: String,
    @SerializedName("name") val name: String,
    @SerializedName("identifier") val identifier: String? = null
)
