/*
 * Carries a JSON reply describing a stored document by id, name, type and file path.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only isVerified has a default, false. The other four fields must be supplied.
 */
data class UploadDocResult(
    @SerializedName("id")            val id: Int,
    @SerializedName("document_name") val documentName: String,
    @SerializedName("document_type") val documentType: String,
    @SerializedName("file_path")     val filePath: String,
    @SerializedName("is_verified")   val isVerified: Boolean = false,
)
