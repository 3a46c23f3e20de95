package com.raldarel.app.feature.recovery.data

/** A problem a scan recorded; stored by name in RecoveryScanEntity.errors. */
enum class ScanError {
    TRASH_NEEDS_ANDROID_11,
    TRASH_PERMISSION,
    FOLDER_ACCESS_LOST,
    ARCHIVE_UNREADABLE,
    SOURCE_UNAVAILABLE,
    SHARED_ACCESS_REQUIRED,
    SCAN_LIMIT,
}
