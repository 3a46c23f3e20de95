package com.raldarel.app.core.work

import android.content.Context
import com.raldarel.app.RaldaRelApp
import com.raldarel.app.core.media.tools.MediaProcessingException
import com.raldarel.app.core.telemetry.Telemetry
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tracks media tool operations and runs them **unbound to any screen**: [enqueue] launches the block on
 * the given [scope], independent of the calling screen. Ops are serialized behind a [lock]. The
 * [ProcessingService] is started while jobs are queued/running and stopped once none are left. State is
 * a [StateFlow] the screen observes.
 */
class ToolJobManager(private val context: Context, private val scope: CoroutineScope) {
    /** What a finished job produced: the result file (if any) and size-savings inputs. */
    data class Outcome(val resultUri: String?, val resultBytes: Long, val inputBytes: Long = 0, val note: String? = null)

    private val _jobs = MutableStateFlow<List<ToolJob>>(emptyList())
    val jobs: StateFlow<List<ToolJob>> = _jobs.asStateFlow()

    // Single-permit lock: media tools run one at a time.
    private val lock = Mutex()

    /**
     * Guarded by synchronized because enqueue and cancel can be called from any thread while the
     * coroutine removes its own entry.
     */
    private val running = HashMap<String, Job>() // jobId -> running job for cancellation (synchronized on `running`)

    /**
     * Null when the application is not a RaldaRelApp, in which case counters are skipped.
     */
    private fun telemetry(): Telemetry? = (context.applicationContext as? RaldaRelApp)?.container?.telemetry

    /**
     * Start [block] in the background and track it. Returns the job id. The block receives a [JobContext]
     * through which it can update its own job entry. [tool] is a telemetry key for success/failure counters.
     */
    fun enqueue(title: String, tool: String? = null, block: suspend (JobContext) -> Outcome): String {
        val id = UUID.randomUUID().toString()
        _jobs.update { it + ToolJob(id = id, title = title) }
        ProcessingService.ensureStarted(context)
        // Started lazily so that the job is registered before any of its body runs, and its own removal
        // always comes after.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // The finally also runs for a job cancelled while it waits for the lock.
            try {
                lock.withLock {
                    // A job cancelled while still queued is skipped.
                    if (_jobs.value.firstOrNull { it.id == id }?.status != JobStatus.CANCELLED) {
                        set(id) { it.copy(status = JobStatus.RUNNING, progress = null) }
                        // CancellationException extends Exception, so its clause must come first;
                        // otherwise a cancelled job would be recorded as FAILED.
                        try {
                            // The callback is bound to this id, so the block can only update its own
                            // entry.
                            val jc = JobContext(id) { f -> set(id, f) }
                            val out = block(jc)
                            set(id) {
                                it.copy(
                                    status = JobStatus.DONE, progress = 1f, resultUri = out.resultUri,
                                    resultBytes = out.resultBytes, inputBytes = out.inputBytes, note = out.note,
                                )
                            }
                            tool?.let { telemetry()?.count("tool_ok:$it") }
                        } catch (e: CancellationException) {
                            set(id) { it.copy(status = JobStatus.CANCELLED) }
                        } catch (e: Exception) {
                            // Only MediaProcessingException carries a reason; any other exception is
                            // reported as "UNKNOWN".
                            val reason = (e as? MediaProcessingException)?.reason?.name ?: "UNKNOWN"
                            set(id) { it.copy(status = JobStatus.FAILED, error = reason) }
                            tool?.let {
                                telemetry()?.let { t ->
                                    t.count("tool_fail:$it")
                                    t.count("error:tool")
                                }
                            }
                        }
                    }
                }
            } finally {
                synchronized(running) { running.remove(id) }
                // No ops left? Stop the foreground host so the notification goes away.
                if (_jobs.value.none { it.status == JobStatus.QUEUED || it.status == JobStatus.RUNNING }) {
                    ProcessingService.stop(context)
                }
            }
        }
        // Registered before the start so that cancel() can reach the coroutine, including while it
        // waits for the lock.
        synchronized(running) { running[id] = job }
        job.start()
        return id
    }

    private fun set(id: String, f: (ToolJob) -> ToolJob) {
        // MutableStateFlow.update retries on contention, so f may run more than once and must stay
        // pure. An id not in the list, such as a dismissed one, changes nothing.
        _jobs.update { list -> list.map { if (it.id == id) f(it) else it } }
    }

    /** Request cancellation: cancels the running coroutine (if any) and marks it cancelled if queued/running. */
    fun cancel(id: String) {
        set(id) { if (it.status == JobStatus.QUEUED || it.status == JobStatus.RUNNING) it.copy(status = JobStatus.CANCELLED) else it }
        synchronized(running) { running[id] }?.cancel()
    }

    /** Removes a finished job from the list; queued or running jobs stay. */
    fun dismiss(id: String) = _jobs.update { list -> list.filter { !(it.id == id && it.status != JobStatus.RUNNING && it.status != JobStatus.QUEUED) } }

    /**
     * Snapshot lookup that returns null for unknown or dismissed ids.
     */
    fun get(id: String): ToolJob? = _jobs.value.firstOrNull { it.id == id }
}
