package com.raldarel.app.feature.downloads.data

/**
 * An [Analysis] as the rich link card shows it: a title and, where the source gives them, a
 * thumbnail, uploader, duration, quality labels and a live flag. The analyser gives none of the
 * optional parts, so they stay empty.
 */
data class DownloadAnalysis(
    val analysis: Analysis,
    val title: String = analysis.fileName,
    val thumbnailUrl: String? = null,
    val uploader: String? = null,
    val durationSeconds: Long? = null,
    val formats: List<Format> = emptyList(),
    val liveByDesign: Boolean = false,
) {
    data class Format(val qualityLabel: String?)
}
