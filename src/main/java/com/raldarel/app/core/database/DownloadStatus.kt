/*
 * Lists the states a DownloadEntity row can hold in its status column.
 */
package com.raldarel.app.core.database

enum class DownloadStatus { QUEUED, RUNNING, PAUSED, WAITING_NETWORK, COMPLETED, FAILED, CANCELLED }
