/*
 * Describes one task read from JSON: a required id and title, optional text fields and rating, and
 * priority and status kept as free-form strings.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

/**
 * The constructor defaults priority to "medium" and status to "pending".
 */
data class TaskItem(
    @SerializedName("id")
    val id: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("deadline")
    val deadline: String? = null,
    @SerializedName("priority")
    val priority: String = "medium",
    @SerializedName("status")
    val status: String = "pending",
    @SerializedName("feedback")
    val feedback: String? = null,
    @SerializedName("rating")
    val rating: Int? = null
)
