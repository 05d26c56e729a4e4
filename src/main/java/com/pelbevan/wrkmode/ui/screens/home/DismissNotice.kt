/*
 * Dismisses one unread notice: marks it read through the repository, clears its system
 * notification, stores its id in the given Compose state, and only then calls the supplied
 * dashboard reload.
 */
package com.pelbevan.wrkmode.ui.screens.home

import android.content.Context

import com.pelbevan.wrkmode.data.model.UnreadNoticeItem
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.util.NotificationHelper

internal suspend fun dismissNotice(
    repository: HrRepository,
    unreadNotice: UnreadNoticeItem,
    context: Context,
    loadDashboard: () -> Unit,
    dismissedNoticeId: androidx.compose.runtime.MutableState<Int?>
) {
    repository.markNotificationRead(unreadNotice.id)
    NotificationHelper.dismissNoticeNotification(context, unreadNotice.id)
    dismissedNoticeId.value = unreadNotice.id
    loadDashboard()
}
