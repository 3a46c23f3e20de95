package com.raldarel.app.feature.library.ui

/**
 * Sums sizes and counts per media kind and measures the vault and cache directories on disk.
 */
internal class AnalyticsBreakdownLoader(
    private val access: com.raldarel.app.feature.library.ui.VisualAccessState,
    private val container: com.raldarel.app.AppContainer,
    private val audio: com.raldarel.app.feature.library.ui.VisualAccessState,
    private val context: android.content.Context,
) : suspend (kotlinx.coroutines.CoroutineScope) -> com.raldarel.app.feature.library.ui.Breakdown {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): com.raldarel.app.feature.library.ui.Breakdown {
        // Photos and videos share one access state, while audio is gated by its own.
        val img = if (access.level != com.raldarel.app.core.permissions.AccessLevel.NONE) container.media.query(com.raldarel.app.core.storage.MediaKind.IMAGE) else emptyList()
        val vid = if (access.level != com.raldarel.app.core.permissions.AccessLevel.NONE) container.media.query(com.raldarel.app.core.storage.MediaKind.VIDEO) else emptyList()
        val aud = if (audio.level != com.raldarel.app.core.permissions.AccessLevel.NONE) container.media.query(com.raldarel.app.core.storage.MediaKind.AUDIO) else emptyList()
        val photos = img.sumOf(com.raldarel.app.core.storage.MediaItem::size)
        val videos = vid.sumOf(com.raldarel.app.core.storage.MediaItem::size)
        val audioBytes = aud.sumOf(com.raldarel.app.core.storage.MediaItem::size)
        val photoCount = img.size
        val videoCount = vid.size
        val audioCount = aud.size
        // Audio is left out, so top folders rank only photos and videos.
        val all = img + vid
        // Items without a bucket pool under "—", and at most six folders are kept.
        val topFolders = all.groupBy { it.bucket ?: "—" }
            .map { it.key to it.value.sumOf(com.raldarel.app.core.storage.MediaItem::size) }
            .sortedWith(com.raldarel.app.feature.library.ui.PairSizeDescending()).take(6)
        // Counts regular files recursively, and a missing directory yields 0.
        fun dirSize(f: java.io.File) = if (f.exists()) f.walkTopDown().filter { it.isFile }.sumOf { it.length() } else 0L
        return com.raldarel.app.feature.library.ui.Breakdown(
            photos, videos, audioBytes, photoCount, videoCount, audioCount,
            topFolders, dirSize(java.io.File(context.filesDir, "vault")), dirSize(context.cacheDir),
        )
    }
}
