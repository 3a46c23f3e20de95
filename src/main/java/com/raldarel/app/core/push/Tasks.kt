package com.raldarel.app.core.push

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

/** How long one Firebase call may take before [awaitResult] gives up. */
private const val TASK_TIMEOUT_MS = 30_000L

/**
 * Waits for a Play services [Task]; throws its failure, or [kotlinx.coroutines.TimeoutCancellationException]
 * when it has not finished within [TASK_TIMEOUT_MS].
 */
suspend fun <T> Task<T>.awaitResult(): T = withTimeout(TASK_TIMEOUT_MS) { await() }
