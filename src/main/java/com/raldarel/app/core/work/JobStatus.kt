/*
 * Lifecycle states of a ToolJob, which starts as QUEUED.
 */
package com.raldarel.app.core.work

enum class JobStatus { QUEUED, RUNNING, DONE, FAILED, CANCELLED }
