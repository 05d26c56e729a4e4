/*
 * Maps a JSON object with keys profile_picture and filename to two non-null strings.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

data class UploadPhotoResult(
    @SerializedName("profile_picture") val profilePicture: String,
    @SerializedName("filename")        val filename: String,
)
