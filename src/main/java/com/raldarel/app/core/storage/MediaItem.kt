package com.raldarel.app.core.storage

import android.net.Uri

/** عنصر وسائط مكتشف في التخزين. */
data class MediaItem(
    val id: Long,
    val uri: Uri,
    val name: String,
    val mime: String,
    val size: Long,
    val dateAddedMs: Long,
    val dateModifiedMs: Long,
    val dateTakenMs: Long,
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val bucket: String?,            // ألبوم
    val relativePath: String?,      // مجلد
    val favorite: Boolean,
    val kind: MediaKind,
    /** هل العنصر في سلّة المهملات. */
    val trashed: Boolean = false,
    /** وقت انتهاء الصلاحية (epoch ms)؛ 0 = لا انتهاء. */
    val expiresAtMs: Long = 0,
    /** الحزمة التي تملك هذا العنصر. */
    val ownerPackage: String? = null,
)
