package com.pelbevan.wrkmode.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.Image
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevan.wrkmode.R
import com.pelbevan.wrkmode.data.local.SessionManager
import com.pelbevan.wrkmode.data.repository.HrRepository
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(repository: HrRepository, sessionManager: SessionManager, onLoginSuccess: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val showServerDialog = remember { mutableStateOf(false) }
    val customUrlInput = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.ic_app_logo), contentDescription = null, modifier = Modifier.size(72.dp))
        Spacer(Modifier.height(12.dp))
        Text("Wrkmode HR", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)
        Text("Sign in to your workspace", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = email.value, onValueChange = { email.value = it },
            label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it },
            label = { Text("Password") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        if (errorMessage.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(errorMessage.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = {
                if (email.value.isBlank() || password.value.isEmpty()) {
                    errorMessage.value = "Enter your email and password."
                    return@Button
                }
                errorMessage.value = ""
                isLoading.value = true
                scope.launch { performLogin(repository, onLoginSuccess, email, password, isLoading, errorMessage) }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth().height(50.dp)
        ) {
            if (isLoading.value) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Sign In", fontWeight = FontWeight.Bold)
        }
        TextButton(onClick = {
            scope.launch {
                customUrlInput.value = sessionManager.getBaseUrl()
                showServerDialog.value = true
            }
        }) {
            Icon(Icons.Default.Dns, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.size(6.dp))
            Text("Server Settings")
        }
    }

    if (showServerDialog.value) {
        AlertDialog(
            onDismissRequest = { showServerDialog.value = false },
            title = { Text("Server Address") },
            text = {
                OutlinedTextField(
                    value = customUrlInput.value, onValueChange = { customUrlInput.value = it },
                    label = { Text("Server URL") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
                )
            },
            confirmButton = {
                Button(onClick = { scope.launch { performSaveServerUrl(sessionManager, customUrlInput, showServerDialog) } }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showServerDialog.value = false }) { Text("Cancel") } }
        )
    }
}
