package com.pelbevan.wrkmode.ui.screens.hr

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
fun HrWebScreen(navController: NavHostController, url: String, title: String) {
    Text("TODO $title $url")
}
