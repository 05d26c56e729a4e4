package com.pelbevan.wrkmode.ui.screens.attendance


import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelbevan.wrkmode.data.repository.HrRepository

@Composable
fun AttendanceScreen(repository: HrRepository) {
    Text("TODO")
}
