/*
 * Wraps the JSON "recipients" array for Gson; the constructor defaults to an empty list.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

data class RecipientsData(
    @SerializedName("recipients")
    val recipients: List<RecipientItem> = emptyList()
)
