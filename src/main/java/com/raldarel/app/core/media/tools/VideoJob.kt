package com.raldarel.app.core.media.tools

import android.net.Uri
import java.io.File

/**
 * Only input and output lack defaults; the rest default to null, false or VideoCodec.H264, so a
 * caller names just the settings it changes.
 */
data class VideoJob(
  val input: Uri,
  val output: File,
  val targetHeight: Int? = null,
  val bitrate: Int? = null,
  val codec: VideoCodec = VideoCodec.H264,
  val startMs: Long? = null,
  val endMs: Long? = null,
  val removeAudio: Boolean = false,
  val removeVideo: Boolean = false,
  val allowPassthrough: Boolean = false
)
