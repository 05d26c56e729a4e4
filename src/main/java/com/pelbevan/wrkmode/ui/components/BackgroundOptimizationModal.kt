package com.pelbevan.wrkmode.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelbevan.wrkmode.ui.theme.HrGold
import com.pelbevan.wrkmode.ui.theme.hrAccent
import com.pelbevan.wrkmode.ui.theme.statusAbsentBg
import com.pelbevan.wrkmode.ui.theme.wrkSurfaceVariant
import com.pelbevan.wrkmode.util.NotificationHelper

/** Asks for unrestricted background activity; "Remind Me Later" only closes it. */
@Composable
fun BackgroundOptimizationModal(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val slots = ComposableSingletonsBackgroundOptimizationModal
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Allow Background Activity",
                        modifier = Modifier.weight(1f),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Surface(shape = RoundedCornerShape(8.dp), color = HrGold.copy(alpha = 0.15f)) { slots.criticalBadge() }
                }
                Surface(shape = RoundedCornerShape(12.dp), color = statusAbsentBg) { slots.requiredWarning() }
                Surface(shape = RoundedCornerShape(12.dp), color = wrkSurfaceVariant) { slots.benefitList() }
                Button(
                    onClick = {
                        NotificationHelper.requestIgnoreBatteryOptimization(context)
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = hrAccent),
                    content = slots.grantNoRestrictionsLabel
                )
                OutlinedButton(
                    onClick = { NotificationHelper.openAutostartSettings(context) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    content = slots.autostartSettingsLabel
                )
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = slots.remindLaterLabel)
            }
        }
    }
}
