package com.pelbevan.wrkmode.ui.screens.tasks


import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelbevan.wrkmode.data.repository.HrRepository

@Composable
fun TasksScreen(repository: HrRepository, isHub: Boolean) {
    Text("TODO")
}
