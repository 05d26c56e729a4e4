/*
 * Wraps the JSON "tasks" array of TaskItem entries; the constructor defaults to an empty list.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

data class TasksData(
    @SerializedName("tasks")
    val tasks: List<TaskItem> = emptyList()
)
