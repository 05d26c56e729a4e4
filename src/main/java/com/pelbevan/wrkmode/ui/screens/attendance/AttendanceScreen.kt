package com.pelbevan.wrkmode.ui.screens.attendance

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevan.wrkmode.data.model.AttendanceRecord
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.ui.components.ScreenScaffold
import com.pelbevan.wrkmode.ui.components.emptyStateItem
import com.pelbevan.wrkmode.ui.components.loadingItem
import com.pelbevan.wrkmode.ui.screens.leaves.threadSafelyResumeWithResult
import com.pelbevan.wrkmode.ui.theme.statusAbsent
import com.pelbevan.wrkmode.ui.theme.statusAbsentBg
import com.pelbevan.wrkmode.ui.theme.statusLate
import com.pelbevan.wrkmode.ui.theme.statusLateBg
import com.pelbevan.wrkmode.ui.theme.statusPresent
import com.pelbevan.wrkmode.ui.theme.statusPresentBg
import com.pelbevan.wrkmode.ui.theme.wrkSurfaceVariant
import com.pelbevan.wrkmode.ui.theme.wrkTextSecondary
import java.time.YearMonth
import java.time.format.DateTimeFormatter

private val monthLabel = DateTimeFormatter.ofPattern("MMM yyyy")

@Composable
fun AttendanceScreen(repository: HrRepository) {
    val context = LocalContext.current
    // The current month and the eleven before it, newest first.
    val months = remember { YearMonth.now().let { now -> List(12) { now.minusMonths(it.toLong()) } } }
    val selectedMonth = remember { mutableStateOf(months.first()) }
    val records = remember { mutableStateOf<List<AttendanceRecord>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }

    // Keyed on the month, so choosing another one cancels a load still running for the last.
    LaunchedEffect(selectedMonth.value) {
        isLoading.value = true
        fetchHistory(repository, selectedMonth.value, context, isLoading, records)
    }

    ScreenScaffold(
        title = { Text("Attendance History", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp) }
    ) {
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(months) { month ->
                    FilterChip(
                        selected = selectedMonth.value == month,
                        onClick = { selectedMonth.value = month },
                        label = { Text(month.format(monthLabel), fontSize = 12.sp) }
                    )
                }
            }
        }

        if (isLoading.value) {
            loadingItem()
        } else if (records.value.isEmpty()) {
            emptyStateItem(Icons.Default.EventBusy, "No attendance records for ${selectedMonth.value.format(monthLabel)}")
        } else {
            items(records.value) { record -> AttendanceRecordCard(record) }
        }
    }
}

private suspend fun fetchHistory(
    repository: HrRepository,
    month: YearMonth,
    context: Context,
    isLoading: MutableState<Boolean>,
    records: MutableState<List<AttendanceRecord>>
) {
    repository.getAttendanceHistory(month.monthValue, month.year).threadSafelyResumeWithResult({ data ->
        records.value = data.history
        isLoading.value = false
    }, { message, _ ->
        // Emptied so the last month's rows never show under the month just chosen.
        records.value = emptyList()
        isLoading.value = false
        Toast.makeText(context, message ?: "Failed to load attendance", Toast.LENGTH_SHORT).show()
    })
}

@Composable
private fun AttendanceRecordCard(record: AttendanceRecord) {
    // Gson leaves an absent status null although the model declares it non-null.
    val status: String? = record.status
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(record.formattedDate ?: record.date, color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("In ${record.checkIn ?: "--"}  ·  Out ${record.checkOut ?: "--"}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                val (bgColor, textColor) = when (status?.lowercase()) {
                    "present" -> statusPresentBg to statusPresent
                    "late", "half_day" -> statusLateBg to statusLate
                    "absent" -> statusAbsentBg to statusAbsent
                    else -> wrkSurfaceVariant to wrkTextSecondary
                }
                Surface(shape = RoundedCornerShape(12.dp), color = bgColor) {
                    Text(
                        status.orEmpty().split('_').joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } },
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = textColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth()) {
                listOf(
                    "Late" to "${record.lateMinutes} min",
                    "Early out" to "${record.earlyDepartureMinutes} min",
                    "Overtime" to "${record.overtimeMinutes} min",
                    "Worked" to "${record.workingHours} h"
                ).forEach { (label, value) ->
                    Column(Modifier.weight(1f)) {
                        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(label, color = wrkTextSecondary, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
