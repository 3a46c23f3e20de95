package com.raldarel.app.feature.library.ui

/** Storage size and item count breakdown shown on the analytics screen. */
data class Breakdown(
    val photos: Long, val videos: Long, val audio: Long,
    val photoCount: Int, val videoCount: Int, val audioCount: Int,
    val topFolders: List<Pair<String, Long>>,
    val vault: Long, val cache: Long,
)
