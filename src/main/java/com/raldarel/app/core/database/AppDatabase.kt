/*
 * Declares the Room database over eight entity tables, applies Converters for the enum columns and
 * exposes one DAO per feature area; build opens it in the file raldarel.db.
 */
package com.raldarel.app.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [
        VaultItemEntity::class, VaultAlbumEntity::class, DownloadEntity::class, OperationEntity::class,
        MediaHashEntity::class, BackupRecordEntity::class, RecoveryScanEntity::class, RecoveryResultEntity::class
    ],
    version = 1,
    exportSchema = true
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun vault(): VaultDao
    abstract fun downloads(): DownloadDao
    abstract fun operations(): OperationDao
    abstract fun mediaHashes(): MediaHashDao
    abstract fun backups(): BackupDao
    abstract fun recovery(): RecoveryDao

    companion object {
        /**
         * Each call builds a fresh instance on the same file, and no migrations or fallback
         * options are configured here.
         */
        fun build(context: Context) =
            Room.databaseBuilder(context, AppDatabase::class.java, "raldarel.db").build()
    }
}
