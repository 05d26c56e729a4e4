/*
 * Shows one LeaveType inside a card's column: its name, the remaining day count colored by whether
 * any days are left, the used-over-total figure, and a bar for the used share of the yearly
 * allowance. Every value is read straight from the passed type; the only derived value is the bar
 * fraction, computed in a lambda remembered per type.
 */
package com.pelbevan.wrkmode.ui.screens.leaves

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevan.wrkmode.data.model.LeaveType
import com.pelbevan.wrkmode.ui.theme.hrAccent
import com.pelbevan.wrkmode.ui.theme.hrPrimary
import com.pelbevan.wrkmode.ui.theme.statusAbsent
import com.pelbevan.wrkmode.ui.theme.statusPresent

// Card body for one leave type: name, remaining days, used/total and a usage bar.
@Composable
internal fun ColumnScope.LeaveTypeCardContent(type: LeaveType) {
    Column(modifier = Modifier.padding(14.dp)) {
        Text(
            type.name,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        // SpaceBetween pushes the remaining block to the left edge and the used/total block to the
        // right, and bottom alignment lines up both columns' lower edges despite the different
        // number sizes.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
            Column {
                // Any positive balance, such as 0.5, shows statusPresent; zero or a negative
                // balance shows statusAbsent.
                Text(
                    "${type.remainingDays}",
                    color = if (type.remainingDays > 0f) statusPresent else statusAbsent,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text("Remaining", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Raw values, for example 3/12; nothing here stops used from exceeding the total.
                Text(
                    "${type.usedDays}/${type.maxDaysPerYear}",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text("Used / Total", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        // The lambda is rebuilt only when type changes.
        val progress = remember(type) {
            {
                // Checking the allowance first avoids dividing by zero and shows an empty bar
                // instead; 3 used of 12 gives 0.25.
                if (type.maxDaysPerYear > 0) type.usedDays.toFloat() / type.maxDaysPerYear.toFloat() else 0f
            }
        }
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = hrAccent,
            trackColor = hrPrimary.copy(alpha = 0.1f),
        )
    }
}
