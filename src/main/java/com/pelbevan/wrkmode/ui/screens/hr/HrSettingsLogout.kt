/*
 * Logs out through the repository, then clears the local session, then calls onLogout. If logout
 * throws, the later steps never run.
 */
package com.pelbevan.wrkmode.ui.screens.hr

import com.pelbevan.wrkmode.data.local.SessionManager
import com.pelbevan.wrkmode.data.repository.HrRepository

internal suspend fun runLogout(
    repository: HrRepository,
    sessionManager: SessionManager,
    onLogout: () -> Unit,
) {
    repository.logout()
    sessionManager.clearSession()
    onLogout()
}
