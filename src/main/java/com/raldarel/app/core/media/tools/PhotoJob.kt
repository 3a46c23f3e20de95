package com.raldarel.app.core.media.tools

import android.net.Uri
import java.io.File

/** Parameters for re-encoding a photo. */
data class PhotoJob(
    val input: Uri,
    val output: File,
    val format: PhotoFormat,
    /** Encoder quality. */
    val quality: Int,
    /** Optional limit on the larger edge in px. */
    val maxDimension: Int?,
    /** Whether to keep the source metadata. */
    val keepMetadata: Boolean,
    /** Whether to strip location data. */
    val removeLocation: Boolean,
)
