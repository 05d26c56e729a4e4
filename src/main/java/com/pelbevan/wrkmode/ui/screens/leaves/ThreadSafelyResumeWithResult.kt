package com.pelbevan.wrkmode.ui.screens.leaves

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hands a repository result to its callbacks on the main thread: the value on success, the
 * failure's message and exception otherwise.
 */
internal suspend fun <T> Result<T>.threadSafelyResumeWithResult(
    onSuccess: (T) -> Unit,
    onFailure: (String?, Throwable) -> Unit
) = withContext(Dispatchers.Main) {
    fold(onSuccess, { onFailure(it.message, it) })
}
