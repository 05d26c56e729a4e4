/*
 * Shows the signed-in user's profile: a header card with photo or initials, a details card, a link
 * to the documents screen and a sign-out button. The profile is fetched on entry and on
 * pull-to-refresh. A second effect, keyed on the profile's picture URL, downloads that picture
 * with a shared OkHttp client whenever the URL changes. Picking a new photo starts an upload in
 * the screen's coroutine scope and passes loadProfile so the profile can be reloaded. While it
 * runs, a flag shows a spinner in the avatar and disables the change button.
 */
package com.pelbevan.wrkmode.ui.screens.profile

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.FolderShared
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.pelbevan.wrkmode.data.model.ProfileDetails
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.ui.components.ScreenScaffold
import com.pelbevan.wrkmode.ui.navigation.Screen
import com.pelbevan.wrkmode.ui.navigation.navigateToLogin
import com.pelbevan.wrkmode.ui.theme.hrAccent
import com.pelbevan.wrkmode.ui.theme.hrPrimary
import com.pelbevan.wrkmode.ui.theme.statusAbsent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One client is shared by every photo load, so connections and threads are reused rather than
 * created per request.
 */
private val photoClient = OkHttpClient()

/**
 * Profile and photo are separate states, so the details can show before the picture download
 * finishes.
 */
@Composable
fun ProfileScreen(navController: NavHostController, repository: HrRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val profile = remember { mutableStateOf<ProfileDetails?>(null) }
    val photo = remember { mutableStateOf<ImageBitmap?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val isUploadingPhoto = remember { mutableStateOf(false) }

    // Sets the loading flag before launching so a spinner shows at once when no profile is held
    // yet.
    fun loadProfile() {
        isLoading.value = true
        scope.launch { fetchProfile(repository, context, isLoading, profile) }
    }

    LaunchedEffect(Unit) { loadProfile() }
    // Keyed on the picture URL, so it restarts only when the URL changes, and the earlier run is
    // cancelled. A null or blank URL sets the photo to null, and the header then shows initials.
    LaunchedEffect(profile.value?.profilePicture) {
        photo.value = profile.value?.profilePicture?.takeIf { it.isNotBlank() }?.let { loadPhoto(it) }
    }

    // A null Uri means the picker was cancelled, and nothing is uploaded.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            isUploadingPhoto.value = true
            // The photo upload receives loadProfile as a callback, along with the uploading flag
            // it is expected to clear.
            scope.launch { uploadProfilePhoto(context, uri, repository, ::loadProfile, isUploadingPhoto) }
        }
    }

    ScreenScaffold(
        title = { Text("ID & Profile", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp) },
        onRefresh = { loadProfile() }
    ) {
        val details = profile.value
        // With no profile, the box shows a spinner while loading and a fallback text after a
        // failed fetch. The documents link and sign-out stay available either way.
        if (details == null) {
            item {
                Box(Modifier.fillMaxWidth().padding(52.dp), contentAlignment = Alignment.Center) {
                    if (isLoading.value) CircularProgressIndicator(color = hrPrimary)
                    else Text("Profile unavailable", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        } else {
            item {
                // The header's change-photo action opens the picker for images only.
                ProfileHeaderCard(details, photo.value, isUploadingPhoto.value) { pickPhoto.launch("image/*") }
            }
            item { ProfileDetailsCard(details) }
        }
        item {
            // Always shown, even when the profile failed to load, and opens the documents route.
            Card(
                modifier = Modifier.fillMaxWidth().clickable { navController.navigate(Screen.HrDocuments.route) },
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.FolderShared, contentDescription = null, tint = hrPrimary)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("My Documents", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        Text("View and upload your documents", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        item {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Both steps run in order inside one coroutine, so navigation to login
                        // waits until logout returns.
                        repository.logout()
                        navController.navigateToLogin()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = statusAbsent)
            ) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Sign Out", fontWeight = FontWeight.Bold)
            }
        }
    }
}

private suspend fun fetchProfile(
    repository: HrRepository,
    context: Context,
    isLoading: MutableState<Boolean>,
    profile: MutableState<ProfileDetails?>
) {
    // Clears the loading flag after either outcome. On failure the last profile stays shown, and a
    // toast gives the error message, or a fixed text when the message is null or blank.
    repository.getProfile()
        .onSuccess { profile.value = it }
        .onFailure { Toast.makeText(context, it.message?.ifBlank { null } ?: "Failed to load profile", Toast.LENGTH_SHORT).show() }
    isLoading.value = false
}

/** Null when the picture can't be fetched or decoded, so the initials show instead. */
private suspend fun loadPhoto(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher because execute blocks, and use closes the response on every path.
    // A non-success status, an empty body or bytes BitmapFactory can't decode all give null. Any
    // thrown exception, such as a malformed URL rejected by the builder or a network error, also
    // becomes null.
    try {
        photoClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.isSuccessful) response.body?.byteStream()?.let(BitmapFactory::decodeStream)?.asImageBitmap() else null
        }
    } catch (e: Exception) {
        null
    }
}

@Composable
private fun ProfileHeaderCard(details: ProfileDetails, photo: ImageBitmap?, isUploading: Boolean, onChangePhoto: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = hrPrimary),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier.size(96.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // The spinner wins over the photo during an upload, and initials show when there
                // is no photo. Initials come from the first letters of the first two non-blank
                // words: "Ada  Marie Lovelace" gives "AM", and a blank name gives empty text.
                when {
                    isUploading -> CircularProgressIndicator(color = Color.White)
                    photo != null -> Image(photo, contentDescription = "Profile photo", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    else -> Text(
                        details.name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
                        color = Color.White,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Disabled during an upload, so this button can't start a second pick before the first
            // upload finishes.
            TextButton(onClick = onChangePhoto, enabled = !isUploading) {
                Icon(Icons.Default.PhotoCamera, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("Change Photo", color = Color.White, fontSize = 13.sp)
            }
            Text(details.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Designation and employee code appear here only when present and not blank. The
            // details card below shows them again, with a dash when missing.
            details.designation?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
            }
            details.employeeCode?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = hrAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).padding(horizontal = 12.dp, vertical = 4.dp))
            }
        }
    }
}

@Composable
private fun ProfileDetailsCard(details: ProfileDetails) {
    // Rows keep this fixed order, and any value may be null.
    val rows = listOf(
        "Email" to details.email,
        "Phone" to details.phone,
        "Employee Code" to details.employeeCode,
        "Department" to details.department,
        "Designation" to details.designation,
        "Date of Joining" to details.dateOfJoining
    )
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Employee Details", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            // A divider goes between rows, never above the first.
            rows.forEachIndexed { index, (label, value) ->
                if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Spacer(Modifier.width(12.dp))
                    // Null or blank values show as a dash, so every label keeps its row.
                    Text(value?.takeIf { it.isNotBlank() } ?: "—", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
