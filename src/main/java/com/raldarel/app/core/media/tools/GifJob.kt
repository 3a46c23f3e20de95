package com.raldarel.app.core.media.tools

import android.net.Uri
import java.io.File

/** Parameters for turning a range of a video clip into a GIF animation. */
data class GifJob(
    val input: Uri,
    val output: File,
    val startMs: Long,
    val endMs: Long,
    val fps: Int,
    val width: Int,
)
