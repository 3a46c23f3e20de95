/*
 * Supplies paired to-text and from-text functions for five enum types, so each enum value is
 * stored as a string column.
 */
package com.raldarel.app.core.database

import androidx.room.TypeConverter

/**
 * Room type converters that store enums by their names.
 */
class Converters {
    @TypeConverter fun ds(v: DownloadStatus) = v.name
    /**
     * valueOf throws IllegalArgumentException for a name with no matching constant, so renaming a
     * constant makes rows that still hold the old name unreadable.
     */
    @TypeConverter fun ds(v: String) = DownloadStatus.valueOf(v)
    @TypeConverter fun op(v: OperationType) = v.name
    @TypeConverter fun op(v: String) = OperationType.valueOf(v)
    @TypeConverter fun rs(v: RecoverySourceType) = v.name
    @TypeConverter fun rs(v: String) = RecoverySourceType.valueOf(v)
    @TypeConverter fun re(v: RecoveryEvidence) = v.name
    @TypeConverter fun re(v: String) = RecoveryEvidence.valueOf(v)
    @TypeConverter fun ig(v: Integrity) = v.name
    @TypeConverter fun ig(v: String) = Integrity.valueOf(v)
}
