package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * Data from the Documents API.
 */
data class DocumentsData(
    @SerializedName("documents")
    val documents: List<DocumentItem> = emptyList()
)
