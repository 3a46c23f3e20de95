/*
 * Maps each supported video codec to its MediaFormat MIME type.
 */
package com.raldarel.app.core.media.tools

import android.media.MediaFormat

enum class VideoCodec(val mime: String) { H264(MediaFormat.MIMETYPE_VIDEO_AVC), HEVC(MediaFormat.MIMETYPE_VIDEO_HEVC) }
