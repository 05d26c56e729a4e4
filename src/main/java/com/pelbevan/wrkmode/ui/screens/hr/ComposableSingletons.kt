/*
 * Holds ready-made Compose UI pieces as lambda values in a singleton object, for callers to pass
 * into slot parameters such as a card's content, a title, a text field label, an icon or a button
 * body. The top level has three white icons. The nested HrSettingsScreenKt has the pieces for the
 * HR settings screen: an organization card, a two-line title, a back icon, three field labels, two
 * button bodies and a closing spacer. Each lambda's receiver (LazyItemScope, ColumnScope, RowScope
 * or none) matches the slot it fills. None of them reads parameters or state, so each one draws
 * the same fixed text and layout every time.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import androidx.compose.foundation.background
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletons {
    /*
     * Keeps three white Material icon composables (open in browser, back, refresh) as shared lambdas,
     * each passing its own content description.
     * Because this is an object, each lambda is created once and reused rather than rebuilt on every
     * recomposition.
     */
    /**
     * The second argument is the content description, which accessibility services read aloud.
     */
    val openInBrowserIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.OpenInBrowser,
            "Open in External Browser",
            tint = Color.White
        )
    }

    /**
     * The tint is fixed to white, so the arrow stays white whatever theme colors surround it.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Refresh", tint = Color.White)
    }

    /** Shared composable lambdas used by the HR settings screen. */
    object HrSettingsScreenKt {

        /**
         * A list item: a 4dp gap above a full-width card whose body is organizationCardContent.
         */
        internal val organizationCardItem: @Composable LazyItemScope.() -> Unit = {
            Spacer(
                modifier = Modifier.height(4.dp)
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                content = organizationCardContent
            )
        }

        /**
         * This is declared after organizationCardItem, which refers to it. That is still fine,
         * because that lambda reads this property only when it is composed, and by then the object
         * has finished initializing. Its ColumnScope receiver matches Card's content slot, so it
         * can be passed to Card as is.
         */
        internal val organizationCardContent: @Composable ColumnScope.() -> Unit = {
            Column (
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Lays out the header: an icon badge, a 14dp gap, and the name and subtitle
                // stacked beside it, all centered vertically.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // clip comes before background so that the tinted fill is cut to the 12dp
                    // rounded corners; in the other order the fill would stay a sharp square. The
                    // 46dp box centers a 26dp icon, which leaves (46 - 26) / 2 = 10dp on each
                    // side.
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The content description is null because the icon is decorative, and
                        // accessibility services skip it.
                        Icon(
                            Icons.Default.Business,
                            null,
                            modifier = Modifier.size(26.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                    Column (
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "Brightfield Institute Ltd",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "Official HR & Payroll System",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Puts 14dp above the half-transparent divider and 12dp below it, which sets the
                // header off from the shift list.
                Spacer(modifier = Modifier.height(14.dp))
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    "Working Shifts & Timings",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(6.dp))
                // The times and the hour counts in parentheses are plain literal text, not
                // calculated. For example, 09:30 AM to 06:30 PM is 9 hours only because the text
                // says so, so if a time changes, its count must be edited by hand.
                Text(
                    "• Regular General Shift: 09:30 AM – 06:30 PM (9 hrs)",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    "• Intern Cohort Shift: 10:00 AM – 05:00 PM (7 hrs)",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    "• Trainer Lecture Shift: 09:00 AM – 04:00 PM (Flexible)",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        /**
         * A two-line heading, a bold 18sp title over an 11sp subtitle in the primary color, with
         * no receiver so that it fits an unscoped slot.
         */
        internal val titleContent: @Composable () -> Unit = {
            Column (
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "HR Portal Settings",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    "Organization Configurations & System Preferences",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        /**
         * Unlike the top-level backIcon, this uses the auto-mirrored arrow, which flips in
         * right-to-left layouts. It has no tint, so it takes the content color of whatever
         * contains it.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                "Back"
            )
        }

        /**
         * Label lambdas like this one are passed into text field label slots, so each field shows
         * a fixed caption.
         */
        internal val officeLatLabel: @Composable () -> Unit = {
            Text("Office Lat")
        }

        internal val officeLngLabel: @Composable () -> Unit = {
            Text("Office Lng")
        }

        /**
         * The "(m)" is only label text; this lambda does not check or convert the value typed into
         * the field.
         */
        internal val radiusLabel: @Composable () -> Unit = {
            Text("Radius (m)")
        }

        /**
         * Takes a RowScope receiver to match a button's content slot, and places a save icon, an
         * 8dp gap and bold text in a row.
         */
        internal val saveButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Save, null)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                "Save Portal Configurations",
                fontWeight = FontWeight.Bold
            )
        }

        /**
         * The icon is shrunk to 16dp with a 6dp gap, which makes this button body smaller than the
         * 8dp-gapped save button body.
         */
        internal val signOutButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Default.Logout,
                null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                "Sign Out of HR Administrator Portal",
                fontWeight = FontWeight.Bold
            )
        }

        /**
         * Added as the last list item, this gives 60dp of empty space so the content above can
         * scroll clear of the bottom edge.
         */
        internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(60.dp))
        }
    }
}
