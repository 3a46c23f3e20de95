package com.raldarel.app.core.work

/** A unit of tool work and its current state. */
data class ToolJob(
    val id: String,
    val title: String,
    val status: JobStatus = JobStatus.QUEUED,
    val progress: Float? = null,
    val error: String? = null,
    val resultUri: String? = null,
    val resultBytes: Long = 0L,
    /** Input size in bytes. */
    val inputBytes: Long = 0L,
    /** Human-readable detail while running. */
    val note: String? = null,
)
