/*
 * Holds fixed composable lambdas for a modal that asks the user to allow background work: a
 * warning block, a list of benefits, a badge and three button-style labels. Each value is a lambda
 * built once with the object and reused wherever a caller passes it as slot content. The labels
 * take RowScope as receiver, so they can only be invoked inside a Row-style content lambda, where
 * their icon, spacer and text lay out side by side. Colours come from the theme package,
 * MaterialTheme or literal values.
 */
package com.pelbevan.wrkmode.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevan.wrkmode.ui.theme.HrGold
import com.pelbevan.wrkmode.ui.theme.hrAccent
import com.pelbevan.wrkmode.ui.theme.statusAbsent
import com.pelbevan.wrkmode.ui.theme.statusPresent

/** Static content slots shared by the background optimization modal. */
object ComposableSingletonsBackgroundOptimizationModal {
  /**
   * Icons and text top-align so the warning icon stays beside the first line when the body text
   * wraps. Colours are packed ARGB longs; the icon tint is statusAbsent, as on the "Remind Me
   * Later" label.
   */
  internal val requiredWarning: @Composable () -> Unit = {
      Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it and read only the heading and body text.
        Icon(
          imageVector = Icons.Default.WarningAmber,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = statusAbsent)
        // With the 20dp icon, this gap starts the text column 30dp from the row's inner start
        // edge.
        Spacer(
          modifier = Modifier
            .width(10.dp))
        // The Column is measured after the icon and spacer, so its text wraps within the width
        // left over.
        Column(
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start) {
          Text(
            text = "Required for Proper Functioning",
            color = Color(4288224027L),
            fontSize = 12.sp, fontWeight = FontWeight.Bold)
          // The 15sp line height on 11sp text adds spacing between wrapped lines of this long
          // message.
          Text(
            text = "If you skip or choose 'Remind Me Later', checkout alarms, GPS clock-in, and instant notifications will not work in the background. You will be reminded on every launch.",
            color = Color(4290321436L),
            fontSize = 11.sp,
            lineHeight = 15.sp)
        }
      }
  }

  /**
   * spacedBy puts 10dp only between items, so the three bullets get two gaps (20dp), plus 14dp
   * padding on every side.
   */
  internal val benefitList: @Composable () -> Unit = {
      Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // BulletItem is called here as icon, tint, title, then description; only the tint differs
        // in kind, with the first and third from the theme and the second a literal colour.
        BulletItem(Icons.Default.Alarm, hrAccent, "Check-Out Reminder Alarms",
          "Rings loudly when your shift ends even if app is closed")
        BulletItem(Icons.Default.Campaign, Color(4278355143L), "Urgent Notices & Broadcasts",
          "Immediate delivery of management bulletins and memos")
        BulletItem(Icons.Default.GpsFixed, statusPresent, "Office Perimeter Alerts",
          "Notifies you automatically upon arriving at office")
      }
  }

  /**
   * Only padding is set here, so any background or shape around the badge must come from the
   * container it is placed in.
   */
  internal val criticalBadge: @Composable () -> Unit = {
      Text(
        text = "CRITICAL",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = HrGold,
        fontSize = 10.sp,
        fontWeight = FontWeight.ExtraBold)
  }

  /**
   * Uses statusAbsent, the same colour as the warning icon tint, so this choice reads as the risky
   * option.
   */
  internal val remindLaterLabel: @Composable RowScope.() -> Unit = {
      Text(
        text = "Remind Me Later (App Won't Work Properly)",
        color = statusAbsent,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold)
  }

  /**
   * The primary colour is read from MaterialTheme when this runs, so icon and text follow the
   * current colour scheme.
   */
  internal val autostartSettingsLabel: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme
          .primary)
      Spacer(
        modifier = Modifier
          .width(8.dp))
      Text(
        text = "Open Autostart & App Settings",
        color = MaterialTheme.colorScheme
          .primary,
        fontSize = 13.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * Icon and text are fixed white regardless of theme, so they depend on the caller's container
   * having a contrasting background. The escaped quotes show as literal quotation marks.
   */
  internal val grantNoRestrictionsLabel: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = Icons.Default.PowerSettingsNew,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color.White)
      Spacer(
        modifier = Modifier
          .width(8.dp))
      Text(
        text = "Grant \"No Restrictions\"",
        color = Color.White,
        fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
  }
}
