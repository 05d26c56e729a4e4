/*
 * Holds an office's latitude, longitude, name and radius in meters, each with a default used when
 * Kotlin callers omit it.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

data class OfficeLocation(
    @SerializedName("latitude") val latitude: Double = 25.1191,
    @SerializedName("longitude") val longitude: Double = 75.8198,
    @SerializedName("radius_meters") val radiusMeters: Float = 300f,
    @SerializedName("name") val name: String? = "Main Office"
)
