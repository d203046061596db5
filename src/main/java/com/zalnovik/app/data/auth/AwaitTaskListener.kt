package com.zalnovik.app.data.auth

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

private class AwaitTaskListener(
    private val continuation: CancellableContinuation<Any?>
) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        // A continuation that was cancelled or already resumed must not be resumed again, so late
        // completions are dropped.
        if (!continuation.isActive) return
        val error = task.exception
        if (task.isSuccessful) {
            continuation.resume(task.result)
        } else {
            // A failed task may carry no exception, so a generic error keeps the caller from
            // hanging or resuming with null.
            continuation.resumeWithException(
                error ?: IllegalStateException("Операция Firebase завершилась с ошибкой")
            )
        }
    }
}
