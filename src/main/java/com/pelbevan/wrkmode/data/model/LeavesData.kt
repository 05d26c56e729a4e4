/*
 * Groups the leave types and leave requests under one JSON object, each list defaulting empty.
 */
package com.pelbevan.wrkmode.data.model

import com.google.gson.annotations.SerializedName

data class LeavesData(
    @SerializedName("leave_types") val leaveTypes: List<LeaveType> = emptyList(),
    @SerializedName("requests") val requests: List<LeaveRequestItem> = emptyList()
)
