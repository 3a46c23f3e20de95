/*
 * Caps concurrent downloads with a shared counter: acquire retries under a mutex until the counter
 * is below the limit and takes a slot, and release frees one, so each acquire needs one matching
 * release.
 */
package com.raldarel.app.feature.downloads.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object DownloadSlots {
    private val mutex = Mutex()
    private var running = 0

    suspend fun acquire(limit: suspend () -> Int) {
        // Poll until a slot below the current limit is free.
        while (true) {
            mutex.withLock {
                // limit is called again on each attempt, so a changed limit applies at the next
                // poll.
                if (running < limit()) {
                    running = running + 1
                    return
                }
            }
            delay(700)
        }
    }

    suspend fun release() = mutex.withLock {
        running = (running - 1).coerceAtLeast(0)
    }
}
