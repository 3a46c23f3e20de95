/*
 * Each progress update first checks liveness and throws IOException once it reports false, so a
 * cancelled transfer stops at its next update.
 */
package com.raldarel.app.feature.downloads.data

import java.io.IOException

class LocalVideoCallbacks(
    private val live: () -> Boolean,
    private val report: (Long, Long) -> Unit,
) {
    fun active() = live()

    @Throws(IOException::class)
    fun progress(bytes: Long, total: Long) {
        if (!live()) throw IOException("cancelled")
        report(bytes, total)
    }
}
