package com.pelbevan.wrkmode.ui.screens.hr

import androidx.navigation.NavHostController
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelbevan.wrkmode.data.repository.HrRepository

@Composable
fun HrSettingsScreen(navController: NavHostController, repository: HrRepository) {
    Text("TODO")
}
