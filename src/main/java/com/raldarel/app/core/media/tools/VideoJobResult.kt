package com.raldarel.app.core.media.tools

import java.io.File

/**
 * Immutable value; only videoEncoder may be null, and the other four fields must always be set.
 */
data class VideoJobResult(
  val output: File,
  val bytes: Long,
  val transcodedVideo: Boolean,
  val durationMs: Long,
  val videoEncoder: String?
)
