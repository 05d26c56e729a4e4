package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/** A shift that hr_attendance.php lists beside its records. */
data class HrShiftOption(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("end_time") val endTime: String? = null
)
