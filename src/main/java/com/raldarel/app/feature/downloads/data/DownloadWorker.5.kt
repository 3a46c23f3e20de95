package com.raldarel.app.feature.downloads.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import kotlin.io.copyTo
import kotlin.io.use

class DownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    // Copies the finished temporary download into the given output stream.
    private fun copyTempTo(temp: File, out: OutputStream) {
        // Only the input stream is closed here; the caller keeps ownership of out and must close
        // it. Copies in 64 KiB chunks.
        FileInputStream(temp).use { input -> input.copyTo(out, bufferSize = 64 * 1024) }
    }

    private fun fileExists(dir: File, name: String): Boolean = File(dir, name).exists()

    companion object
}
