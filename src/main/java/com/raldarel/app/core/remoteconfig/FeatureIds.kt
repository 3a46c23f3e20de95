/*
 * Holds the string ids of the feature gates as compile-time constants of type String, so they can
 * be compared with a Feature's id; the blank lines only group them visually.
 */
package com.raldarel.app.core.remoteconfig

/** Remote-config ids of the feature gates. */
object FeatureIds {
    /**
     * Ids are matched as exact strings, so renaming a constant is harmless, but changing its text
     * changes which id it matches.
     */
    const val VIDEO_COMPRESSION = "feature_video_compression_enabled"
    const val PHOTO_COMPRESSION = "feature_photo_compression_enabled"
    const val DUPLICATES = "feature_duplicate_finder_enabled"

    const val AUDIO = "feature_audio_extraction_enabled"
    const val GIF = "feature_gif_creator_enabled"
    const val MEDIA_LIBRARY = "feature_media_library_enabled"
    const val SIMILAR = "feature_similar_photos_enabled"
    const val DOWNLOADS = "feature_downloads_enabled"
    const val VIDEO_CONVERSION = "feature_video_conversion_enabled"
    const val PHOTO_CONVERSION = "feature_photo_conversion_enabled"

    const val VAULT = "feature_vault_enabled"
    const val STORAGE_ANALYTICS = "feature_storage_analytics_enabled"
    const val RECOVERY = "feature_recovery_enabled"
}
