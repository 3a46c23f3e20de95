package com.raldarel.app.core.work

/** Handed to a running job so it can report progress. */
class JobContext(val id: String, private val update: ((ToolJob) -> ToolJob) -> Unit) {
    /**
     * Passes a copy transform, so only progress changes and every other field of the current job
     * is kept.
     */
    fun progress(p: Float?) = update { it.copy(progress = p) }
}
