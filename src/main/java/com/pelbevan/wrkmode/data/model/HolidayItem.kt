/*
 * Holds one holiday entry that Gson fills from JSON fields named in snake_case.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * holidayDate stays a raw string here, and description may be null.
 */
data class HolidayItem(
    @SerializedName("holiday_date")
    val holidayDate: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String? = null
)
