/*
 * Gathers media sizes and counts, ranks image and video folders by total bytes, and measures the
 * vault and cache directories into one Breakdown.
 */
package com.raldarel.app.feature.library.ui

import android.content.Context
import com.raldarel.app.AppContainer
import com.raldarel.app.core.permissions.AccessLevel
import com.raldarel.app.core.storage.MediaItem
import com.raldarel.app.core.storage.MediaKind
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class AnalyticsBreakdownLoader(
    private val access: VisualAccessState,
    private val container: AppContainer,
    private val audio: VisualAccessState,
    private val context: Context,
) : suspend (CoroutineScope) -> Breakdown {
    override suspend fun invoke(scope: CoroutineScope): Breakdown {
        // Images and videos both depend on access, and audio depends on its own state; a NONE
        // level gives that kind zero bytes and zero items.
        val img = if (access.level != AccessLevel.NONE) container.media.query(MediaKind.IMAGE) else emptyList()
        val vid = if (access.level != AccessLevel.NONE) container.media.query(MediaKind.VIDEO) else emptyList()
        val aud = if (audio.level != AccessLevel.NONE) container.media.query(MediaKind.AUDIO) else emptyList()
        val photos = img.sumOf(MediaItem::size)
        val videos = vid.sumOf(MediaItem::size)
        val audioBytes = aud.sumOf(MediaItem::size)
        val photoCount = img.size
        val videoCount = vid.size
        val audioCount = aud.size
        val all = img + vid
        // Audio is left out of the folder ranking, and items with no bucket are pooled under one
        // "—" key. Only the six largest folders are kept, so folder sizes 5, 9 and 2 become 9, 5,
        // 2.
        val topFolders = all.groupBy { it.bucket ?: "—" }
            .map { it.key to it.value.sumOf(MediaItem::size) }
            .sortedWith(PairSizeDescending()).take(6)
        // Sums the lengths of every file under the directory recursively, and returns 0 when the
        // directory does not exist.
        fun dirSize(f: File) = if (f.exists()) f.walkTopDown().filter { it.isFile }.sumOf { it.length() } else 0L
        return Breakdown(
            photos, videos, audioBytes, photoCount, videoCount, audioCount,
            topFolders, dirSize(File(context.filesDir, "vault")), dirSize(context.cacheDir),
        )
    }
}
