/*
 * Shows the HR portal settings: an office geo-fence form for latitude, longitude and radius, plus
 * a sign-out button. The three fields start from a local SharedPreferences file. Only when no
 * latitude has been saved there does a one-shot effect fill them from the dashboard's office
 * location. Saving parses and checks the text, then writes all three values back together in one
 * edit, so the latitude key being present means a save has completed. Sign-out runs in the
 * composition's coroutine scope and passes navigation to the login screen as a callback.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.ui.components.ScreenScaffold
import com.pelbevan.wrkmode.ui.navigation.navigateToLogin
import com.pelbevan.wrkmode.ui.screens.hr.ComposableSingletons.HrSettingsScreenKt
import com.pelbevan.wrkmode.ui.theme.hrAccent
import com.pelbevan.wrkmode.ui.theme.statusAbsent
import kotlinx.coroutines.launch

/**
 * Name of the private preferences file. The three keys below are written only together, by
 * saveSettings.
 */
private const val SETTINGS_PREFS = "hr_portal_settings"
private const val KEY_LAT = "office_lat"
private const val KEY_LNG = "office_lng"
private const val KEY_RADIUS = "office_radius"

/** 300.0 shows as "300"; other values as they are. */
private fun plain(value: Number) = value.toString().removeSuffix(".0")

/**
 * Field text lives in remembered state, so edits survive recomposition but are stored only when
 * Save is tapped.
 */
@Composable
fun HrSettingsScreen(navController: NavHostController, repository: HrRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the preferences lookup runs once per composition rather than on every
    // recomposition.
    val prefs = remember { context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE) }

    // A missing key gives an empty field rather than the text "null".
    val lat = remember { mutableStateOf(prefs.getString(KEY_LAT, null).orEmpty()) }
    val lng = remember { mutableStateOf(prefs.getString(KEY_LNG, null).orEmpty()) }
    val radius = remember { mutableStateOf(prefs.getString(KEY_RADIUS, null).orEmpty()) }

    // Keyed on Unit, so this runs once when the screen enters composition. Checking only the
    // latitude key relies on saveSettings writing all three keys in one edit.
    LaunchedEffect(Unit) {
        if (!prefs.contains(KEY_LAT)) loadOfficeLocation(repository, lat, lng, radius)
    }

    ScreenScaffold(
        title = HrSettingsScreenKt.titleContent,
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }, content = HrSettingsScreenKt.backIcon)
        }
    ) {
        item(content = HrSettingsScreenKt.organizationCardItem)
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Office Geo-fence", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // Pairs each state with its label so the three fields share one definition.
                    // The Decimal keyboard only suggests digits, so saveSettings still checks the
                    // text.
                    listOf(
                        lat to HrSettingsScreenKt.officeLatLabel,
                        lng to HrSettingsScreenKt.officeLngLabel,
                        radius to HrSettingsScreenKt.radiusLabel
                    ).forEach { (state, label) ->
                        OutlinedTextField(
                            value = state.value,
                            onValueChange = { state.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = label,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                    }
                }
            }
        }
        item {
            // Save checks the fields and stores them locally; nothing is sent through the
            // repository here.
            Button(
                onClick = { saveSettings(context, prefs, lat.value, lng.value, radius.value) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = hrAccent),
                content = HrSettingsScreenKt.saveButtonContent
            )
        }
        // The sign-out coroutine is tied to this screen's scope, and navigation to login is handed
        // to runLogout as a callback.
        item {
            OutlinedButton(
                onClick = {
                    scope.launch { runLogout(repository, repository.sessionManager) { navController.navigateToLogin() } }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = statusAbsent),
                content = HrSettingsScreenKt.signOutButtonContent
            )
        }
        item(content = HrSettingsScreenKt.bottomSpacerItem)
    }
}

private suspend fun loadOfficeLocation(
    repository: HrRepository,
    lat: MutableState<String>,
    lng: MutableState<String>,
    radius: MutableState<String>
) {
    // A failed getDashboard, or a dashboard with no office location, leaves the fields unchanged
    // (empty on first run). Example: latitude 12.5 and radius 300.0 fill the fields with "12.5"
    // and "300".
    repository.getDashboard().getOrNull()?.officeLocation?.let {
        lat.value = plain(it.latitude)
        lng.value = plain(it.longitude)
        radius.value = plain(it.radiusMeters)
    }
}

private fun saveSettings(context: Context, prefs: SharedPreferences, lat: String, lng: String, radius: String) {
    // Each field is trimmed and parsed. Non-numbers become null, and so do "NaN" and "Infinity",
    // which parse but are not finite. Example: " 12.50 " becomes 12.5.
    val (la, ln, ra) = listOf(lat, lng, radius).map { it.trim().toDoubleOrNull()?.takeIf(Double::isFinite) }
    // One bad field rejects the whole save, so the stored values are never a mix of old and new.
    if (la == null || ln == null || ra == null) {
        Toast.makeText(context, "Latitude, longitude and radius must be numbers", Toast.LENGTH_SHORT).show()
        return
    }
    // Stores the normalised text, so "300.00" is saved as "300". apply writes in the background,
    // and the toast below doesn't wait for it.
    prefs.edit().putString(KEY_LAT, plain(la)).putString(KEY_LNG, plain(ln)).putString(KEY_RADIUS, plain(ra)).apply()
    Toast.makeText(context, "Portal configurations saved", Toast.LENGTH_SHORT).show()
}
