/*
 * Fetches HR attendance records for the filters held in Compose state and writes the outcome back
 * into that state. The function reads the filter values, splits the optional user key into type
 * and id, and calls the repository. It then clears the loading flag. On success it stores the data
 * and, while the fallback flag is unset, moves an empty daily view to yesterday; on failure it
 * shows a toast.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevan.wrkmode.data.model.HrAttendanceData
import com.pelbevan.wrkmode.data.repository.HrRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal suspend fun loadHrAttendanceData(
    repository: HrRepository,
    context: Context,
    selectedUserKey: MutableState<String>,
    filterUserType: MutableState<String>,
    dateRangeType: MutableState<String>,
    selectedDailyDate: MutableState<String>,
    selectedMonth: MutableIntState,
    selectedYear: MutableIntState,
    selectedStartDate: MutableState<String>,
    selectedEndDate: MutableState<String>,
    isLoading: MutableState<Boolean>,
    hrAttendanceData: MutableState<HrAttendanceData?>,
    hasAttemptedInitialFallback: MutableState<Boolean>
) {
    // The user key has the form "userType:userId"
    val userId = if (selectedUserKey.value.isNotBlank() && selectedUserKey.value.contains(":")) {
        // For "staff:42" this gives 42; a non-numeric id part gives null, while the type is still
        // sent.
        selectedUserKey.value.split(":")[1].toIntOrNull()
    } else null
    val userType = if (selectedUserKey.value.isNotBlank() && selectedUserKey.value.contains(":")) {
        selectedUserKey.value.split(":")[0]
    } else null

    val result = repository.getHrAttendance(
        filterUserType.value,
        dateRangeType.value,
        selectedDailyDate.value,
        selectedMonth.intValue,
        selectedYear.intValue,
        selectedStartDate.value,
        selectedEndDate.value,
        userId,
        userType
    )

    // Cleared before branching so both success and failure end the loading state.
    isLoading.value = false
    if (result.isSuccess) {
        val data = result.getOrNull()
        // Replaces the previous data.
        hrAttendanceData.value = data

        // On the first empty daily load, switch once to yesterday's date
        if (!hasAttemptedInitialFallback.value
            && dateRangeType.value == "daily"
            && (data?.records?.isEmpty() == true)
        ) {
            // Set before changing the date so a later empty result does not fall back again; this
            // function only updates the date state and does not reload.
            hasAttemptedInitialFallback.value = true
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            // Locale.ENGLISH keeps the yyyy-MM-dd output in ASCII digits whatever the device
            // locale.
            val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.time)
            selectedDailyDate.value = yesterday
        }
    } else {
        // Falls back to fixed text when the exception or its message is null.
        Toast.makeText(context, result.exceptionOrNull()?.message ?: "Failed to load records", Toast.LENGTH_SHORT).show()
    }
}
