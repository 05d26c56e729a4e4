/*
 * Describes one uploaded document as Gson reads it from JSON, keyed by the snake_case names in
 * each SerializedName.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id, type, name and path lack defaults; size falls back to 0 and verification to false.
 */
data class DocumentItem(
    @SerializedName("id")
    val id: Int,
    @SerializedName("document_type")
    val documentType: String,
    @SerializedName("document_name")
    val documentName: String,
    @SerializedName("file_path")
    val filePath: String,
    @SerializedName("file_size")
    val fileSize: Long = 0L,
    @SerializedName("mime_type")
    val mimeType: String? = null,
    @SerializedName("is_verified")
    val isVerified: Boolean = false,
    @SerializedName("uploaded_at")
    val uploadedAt: String? = null,
)
