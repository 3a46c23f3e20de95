/*
 * Binds the AppDatabase schema to SQLite through Room. On a new database it creates the eight app
 * tables and their indexes. On every open it checks that each existing table still has the
 * expected shape, and it hands out one DAO per entity group. Room calls createOpenDelegate to get
 * the object that runs createAllTables, onOpen and onValidateSchema against a connection, while
 * createInvalidationTracker names the same tables so observers learn when they change. The table
 * list is repeated in createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker
 * and clearAllTables, and all five must change together when a table is added, renamed or dropped.
 */
package com.raldarel.app.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on first use by downloads(); lazy with its default mode synchronizes initialization, so
   * concurrent first callers still share a single DownloadDao_Impl bound to this database.
   */
  private val _downloadDao: Lazy<DownloadDao> = lazy {
    DownloadDao_Impl(this)
  }

  private val _operationDao: Lazy<OperationDao> = lazy {
    OperationDao_Impl(this)
  }

  private val _recoveryDao: Lazy<RecoveryDao> = lazy {
    RecoveryDao_Impl(this)
  }

  private val _vaultDao: Lazy<VaultDao> = lazy {
    VaultDao_Impl(this)
  }

  private val _backupDao: Lazy<BackupDao> = lazy {
    BackupDao_Impl(this)
  }

  private val _mediaHashDao: Lazy<MediaHashDao> = lazy {
    MediaHashDao_Impl(this)
  }

  /**
   * Builds the delegate Room uses when opening the file: schema version 1, then the identity hash
   * that createAllTables also stores in room_master_table, then a legacy hash; on open Room
   * compares the stored hash with these to detect a file whose schema differs from this code.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "7cdb5fb22cec28b9947b10af14b16804", "285a1833ef6f27b7f982812ebc6c967f") {
      // Builds the whole schema for a new database; every statement uses IF NOT EXISTS, so running
      // it against a file that already holds some of these tables does not fail.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The TEXT primary key is not a rowid alias, so SQLite never assigns it and each insert
        // must supply id; the columns left without NOT NULL are exactly the ones onValidateSchema
        // marks nullable, and the two lists must match column for column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `downloads` (`id` TEXT NOT NULL, `url` TEXT NOT NULL, `fileName` TEXT NOT NULL, `mimeType` TEXT, `totalBytes` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `etag` TEXT, `lastModified` TEXT, `supportsResume` INTEGER NOT NULL, `tempPath` TEXT NOT NULL, `destinationUri` TEXT, `errorCode` TEXT, `errorDetail` TEXT, `wifiOnly` INTEGER NOT NULL, `expectedSha256` TEXT, `insecure` INTEGER NOT NULL, `bytesPerSecond` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `completedAt` INTEGER, PRIMARY KEY(`id`))")
        // Non-unique index on status; its name and column must equal the Index entry
        // onValidateSchema builds for downloads, or validation rejects the table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_downloads_status` ON `downloads` (`status`)")
        // AUTOINCREMENT makes SQLite hand out ids that only grow and are never reused after rows
        // are deleted, unlike a plain INTEGER PRIMARY KEY.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `operations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `title` TEXT NOT NULL, `successCount` INTEGER NOT NULL, `failureCount` INTEGER NOT NULL, `bytes` INTEGER NOT NULL, `outputUri` TEXT, `sensitive` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_operations_timestamp` ON `operations` (`timestamp`)")
        // finishedAt and errors are nullable, so a scan row can be stored before those values
        // exist.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recovery_scans` (`id` TEXT NOT NULL, `sources` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER, `examined` INTEGER NOT NULL, `found` INTEGER NOT NULL, `cancelled` INTEGER NOT NULL, `errors` TEXT, PRIMARY KEY(`id`))")
        // Results refer to a scan through scanId, but no foreign key is declared, so SQLite does
        // not remove results when a scan row is deleted; the scanId index lets per-scan lookups
        // avoid a full table scan.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recovery_results` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `scanId` TEXT NOT NULL, `uri` TEXT NOT NULL, `entryPath` TEXT, `displayName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `size` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `modifiedAt` INTEGER NOT NULL, `sourceType` TEXT NOT NULL, `evidence` TEXT NOT NULL, `sourceLabel` TEXT NOT NULL, `integrity` TEXT NOT NULL, `restoredUri` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recovery_results_scanId` ON `recovery_results` (`scanId`)")
        // encMeta is a non-null BLOB; albumId and deletedAt may be null and each gets its own
        // single-column index below.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vault_items` (`id` TEXT NOT NULL, `albumId` TEXT, `encMeta` BLOB NOT NULL, `blobFile` TEXT NOT NULL, `thumbFile` TEXT, `isVideo` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `importedAt` INTEGER NOT NULL, `deletedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vault_items_albumId` ON `vault_items` (`albumId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vault_items_deletedAt` ON `vault_items` (`deletedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vault_albums` (`id` TEXT NOT NULL, `encName` BLOB NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `backups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `restore` INTEGER NOT NULL, `itemCount` INTEGER NOT NULL, `bytes` INTEGER NOT NULL, `success` INTEGER NOT NULL, `failures` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)")
        // Keyed by uri, so a second row for the same uri collides on the primary key; sha256,
        // dHash and sharpness may all be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_hashes` (`uri` TEXT NOT NULL, `size` INTEGER NOT NULL, `modifiedAt` INTEGER NOT NULL, `sha256` TEXT, `dHash` INTEGER, `sharpness` REAL, PRIMARY KEY(`uri`))")
        // Room's bookkeeping table; the row written next records the identity hash so a later open
        // can compare it with the one given to RoomOpenDelegate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row for this fixed id even if creation runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7cdb5fb22cec28b9947b10af14b16804')")
      }

      // Drops the eight app tables and leaves room_master_table in place; no table declares a
      // foreign key, so the drop order does not matter.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `downloads`")
        connection.execSQL("DROP TABLE IF EXISTS `operations`")
        connection.execSQL("DROP TABLE IF EXISTS `recovery_scans`")
        connection.execSQL("DROP TABLE IF EXISTS `recovery_results`")
        connection.execSQL("DROP TABLE IF EXISTS `vault_items`")
        connection.execSQL("DROP TABLE IF EXISTS `vault_albums`")
        connection.execSQL("DROP TABLE IF EXISTS `backups`")
        connection.execSQL("DROP TABLE IF EXISTS `media_hashes`")
      }

      // Nothing extra runs after creation; createAllTables alone builds the schema.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on each opened connection so the invalidation tracker can report
      // which of the eight tables changed.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS sync triggers before a migration runs; none of these tables is an FTS
      // table.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares each table, in a fixed order, with what SQLite reports for it, and returns at the
      // first mismatch, so a failure message names only one table. Column arguments are name, SQL
      // type, NOT NULL flag, and position in the primary key, with 0 meaning the column is not
      // part of it.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Expected downloads shape: id is the only primary-key column (position 1) and every other
        // column has position 0; nullable entries such as mimeType and completedAt line up with
        // the columns declared without NOT NULL.
        val _columnsDownloads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDownloads.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsDownloads.put("url", TableInfo.Column("url", "TEXT", true, 0, null, 1))
        _columnsDownloads.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, 1))
        _columnsDownloads.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, 1))
        _columnsDownloads.put("totalBytes", TableInfo.Column("totalBytes", "INTEGER", true, 0, null, 1))
        _columnsDownloads.put("downloadedBytes", TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, 1))
        _columnsDownloads.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsDownloads.put("etag", TableInfo.Column("etag", "TEXT", false, 0, null, 1))
        _columnsDownloads.put("lastModified", TableInfo.Column("lastModified", "TEXT", false, 0, null, 1))
        _columnsDownloads.put("supportsResume", TableInfo.Column("supportsResume", "INTEGER", true, 0, null, 1))
        _columnsDownloads.put("tempPath", TableInfo.Column("tempPath", "TEXT", true, 0, null, 1))
        _columnsDownloads.put("destinationUri", TableInfo.Column("destinationUri", "TEXT", false, 0, null, 1))
        _columnsDownloads.put("errorCode", TableInfo.Column("errorCode", "TEXT", false, 0, null, 1))
        _columnsDownloads.put("errorDetail", TableInfo.Column("errorDetail", "TEXT", false, 0, null, 1))
        _columnsDownloads.put("wifiOnly", TableInfo.Column("wifiOnly", "INTEGER", true, 0, null, 1))
        _columnsDownloads.put("expectedSha256", TableInfo.Column("expectedSha256", "TEXT", false, 0, null, 1))
        _columnsDownloads.put("insecure", TableInfo.Column("insecure", "INTEGER", true, 0, null, 1))
        _columnsDownloads.put("bytesPerSecond", TableInfo.Column("bytesPerSecond", "INTEGER", true, 0, null, 1))
        _columnsDownloads.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsDownloads.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        _columnsDownloads.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0, null, 1))
        val _foreignKeysDownloads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDownloads: MutableSet<TableInfo.Index> = mutableSetOf()
        // false marks the index as non-unique; the second list gives one ASC sort order per
        // indexed column.
        _indicesDownloads.add(TableInfo.Index("index_downloads_status", false, listOf("status"),
            listOf("ASC")))
        val _infoDownloads: TableInfo = TableInfo("downloads", _columnsDownloads,
            _foreignKeysDownloads, _indicesDownloads)
        // read() takes the live columns, foreign keys and indexes of downloads from this
        // connection; an extra, missing or retyped column, or a different index set, makes the
        // comparison below fail.
        val _existingDownloads: TableInfo = read(connection, "downloads")
        if (!_infoDownloads.equals(_existingDownloads)) {
          // Example: if the file's downloads table lacks index_downloads_status, the columns still
          // match but the index sets differ, so this returns false with a message naming
          // DownloadEntity, followed by the expected and the found TableInfo text.
          return RoomOpenDelegate.ValidationResult(false, """
              |downloads(com.raldarel.app.core.database.DownloadEntity).
              | Expected:
              |""".trimMargin() + _infoDownloads + """
              |
              | Found:
              |""".trimMargin() + _existingDownloads)
        }
        // operations expects an INTEGER id at primary-key position 1 and one non-unique index on
        // timestamp, the same two facts createAllTables encodes with AUTOINCREMENT and
        // index_operations_timestamp.
        val _columnsOperations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOperations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsOperations.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsOperations.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsOperations.put("successCount", TableInfo.Column("successCount", "INTEGER", true, 0, null, 1))
        _columnsOperations.put("failureCount", TableInfo.Column("failureCount", "INTEGER", true, 0, null, 1))
        _columnsOperations.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, 1))
        _columnsOperations.put("outputUri", TableInfo.Column("outputUri", "TEXT", false, 0, null, 1))
        _columnsOperations.put("sensitive", TableInfo.Column("sensitive", "INTEGER", true, 0, null, 1))
        _columnsOperations.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1))
        val _foreignKeysOperations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOperations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOperations.add(TableInfo.Index("index_operations_timestamp", false, listOf("timestamp"),
            listOf("ASC")))
        val _infoOperations: TableInfo = TableInfo("operations", _columnsOperations,
            _foreignKeysOperations, _indicesOperations)
        val _existingOperations: TableInfo = read(connection, "operations")
        if (!_infoOperations.equals(_existingOperations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |operations(com.raldarel.app.core.database.OperationEntity).
              | Expected:
              |""".trimMargin() + _infoOperations + """
              |
              | Found:
              |""".trimMargin() + _existingOperations)
        }
        // recovery_scans declares neither an index nor a foreign key, so both expected sets stay
        // empty.
        val _columnsRecoveryScans: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecoveryScans.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsRecoveryScans.put("sources", TableInfo.Column("sources", "TEXT", true, 0, null, 1))
        _columnsRecoveryScans.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, 1))
        _columnsRecoveryScans.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", false, 0, null, 1))
        _columnsRecoveryScans.put("examined", TableInfo.Column("examined", "INTEGER", true, 0, null, 1))
        _columnsRecoveryScans.put("found", TableInfo.Column("found", "INTEGER", true, 0, null, 1))
        _columnsRecoveryScans.put("cancelled", TableInfo.Column("cancelled", "INTEGER", true, 0, null, 1))
        _columnsRecoveryScans.put("errors", TableInfo.Column("errors", "TEXT", false, 0, null, 1))
        val _foreignKeysRecoveryScans: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecoveryScans: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecoveryScans: TableInfo = TableInfo("recovery_scans", _columnsRecoveryScans,
            _foreignKeysRecoveryScans, _indicesRecoveryScans)
        val _existingRecoveryScans: TableInfo = read(connection, "recovery_scans")
        if (!_infoRecoveryScans.equals(_existingRecoveryScans)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recovery_scans(com.raldarel.app.core.database.RecoveryScanEntity).
              | Expected:
              |""".trimMargin() + _infoRecoveryScans + """
              |
              | Found:
              |""".trimMargin() + _existingRecoveryScans)
        }
        // recovery_results expects sixteen columns, only entryPath and restoredUri nullable, and
        // the single scanId index that createAllTables creates.
        val _columnsRecoveryResults: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecoveryResults.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRecoveryResults.put("scanId", TableInfo.Column("scanId", "TEXT", true, 0, null, 1))
        _columnsRecoveryResults.put("uri", TableInfo.Column("uri", "TEXT", true, 0, null, 1))
        _columnsRecoveryResults.put("entryPath", TableInfo.Column("entryPath", "TEXT", false, 0, null, 1))
        _columnsRecoveryResults.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, 1))
        _columnsRecoveryResults.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, 1))
        _columnsRecoveryResults.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, 1))
        _columnsRecoveryResults.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, 1))
        _columnsRecoveryResults.put("height", TableInfo.Column("height", "INTEGER", true, 0, null, 1))
        _columnsRecoveryResults.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, 1))
        _columnsRecoveryResults.put("modifiedAt", TableInfo.Column("modifiedAt", "INTEGER", true, 0, null, 1))
        _columnsRecoveryResults.put("sourceType", TableInfo.Column("sourceType", "TEXT", true, 0, null, 1))
        _columnsRecoveryResults.put("evidence", TableInfo.Column("evidence", "TEXT", true, 0, null, 1))
        _columnsRecoveryResults.put("sourceLabel", TableInfo.Column("sourceLabel", "TEXT", true, 0, null, 1))
        _columnsRecoveryResults.put("integrity", TableInfo.Column("integrity", "TEXT", true, 0, null, 1))
        _columnsRecoveryResults.put("restoredUri", TableInfo.Column("restoredUri", "TEXT", false, 0, null, 1))
        val _foreignKeysRecoveryResults: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecoveryResults: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRecoveryResults.add(TableInfo.Index("index_recovery_results_scanId", false,
            listOf("scanId"), listOf("ASC")))
        val _infoRecoveryResults: TableInfo = TableInfo("recovery_results", _columnsRecoveryResults,
            _foreignKeysRecoveryResults, _indicesRecoveryResults)
        val _existingRecoveryResults: TableInfo = read(connection, "recovery_results")
        if (!_infoRecoveryResults.equals(_existingRecoveryResults)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recovery_results(com.raldarel.app.core.database.RecoveryResultEntity).
              | Expected:
              |""".trimMargin() + _infoRecoveryResults + """
              |
              | Found:
              |""".trimMargin() + _existingRecoveryResults)
        }
        // vault_items expects two separate single-column indexes, on albumId and on deletedAt,
        // rather than one composite index; encMeta must be a BLOB.
        val _columnsVaultItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVaultItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsVaultItems.put("albumId", TableInfo.Column("albumId", "TEXT", false, 0, null, 1))
        _columnsVaultItems.put("encMeta", TableInfo.Column("encMeta", "BLOB", true, 0, null, 1))
        _columnsVaultItems.put("blobFile", TableInfo.Column("blobFile", "TEXT", true, 0, null, 1))
        _columnsVaultItems.put("thumbFile", TableInfo.Column("thumbFile", "TEXT", false, 0, null, 1))
        _columnsVaultItems.put("isVideo", TableInfo.Column("isVideo", "INTEGER", true, 0, null, 1))
        _columnsVaultItems.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, null, 1))
        _columnsVaultItems.put("importedAt", TableInfo.Column("importedAt", "INTEGER", true, 0, null, 1))
        _columnsVaultItems.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, 1))
        val _foreignKeysVaultItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVaultItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesVaultItems.add(TableInfo.Index("index_vault_items_albumId", false, listOf("albumId"),
            listOf("ASC")))
        _indicesVaultItems.add(TableInfo.Index("index_vault_items_deletedAt", false, listOf("deletedAt"),
            listOf("ASC")))
        val _infoVaultItems: TableInfo = TableInfo("vault_items", _columnsVaultItems,
            _foreignKeysVaultItems, _indicesVaultItems)
        val _existingVaultItems: TableInfo = read(connection, "vault_items")
        if (!_infoVaultItems.equals(_existingVaultItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vault_items(com.raldarel.app.core.database.VaultItemEntity).
              | Expected:
              |""".trimMargin() + _infoVaultItems + """
              |
              | Found:
              |""".trimMargin() + _existingVaultItems)
        }
        // vault_albums has a text id and a non-null BLOB encName, and no index or foreign key is
        // expected.
        val _columnsVaultAlbums: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVaultAlbums.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsVaultAlbums.put("encName", TableInfo.Column("encName", "BLOB", true, 0, null, 1))
        _columnsVaultAlbums.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysVaultAlbums: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVaultAlbums: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVaultAlbums: TableInfo = TableInfo("vault_albums", _columnsVaultAlbums,
            _foreignKeysVaultAlbums, _indicesVaultAlbums)
        val _existingVaultAlbums: TableInfo = read(connection, "vault_albums")
        if (!_infoVaultAlbums.equals(_existingVaultAlbums)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vault_albums(com.raldarel.app.core.database.VaultAlbumEntity).
              | Expected:
              |""".trimMargin() + _infoVaultAlbums + """
              |
              | Found:
              |""".trimMargin() + _existingVaultAlbums)
        }
        // backups has an INTEGER id like operations but no index, so its expected index set is
        // empty.
        val _columnsBackups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBackups.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsBackups.put("restore", TableInfo.Column("restore", "INTEGER", true, 0, null, 1))
        _columnsBackups.put("itemCount", TableInfo.Column("itemCount", "INTEGER", true, 0, null, 1))
        _columnsBackups.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, 1))
        _columnsBackups.put("success", TableInfo.Column("success", "INTEGER", true, 0, null, 1))
        _columnsBackups.put("failures", TableInfo.Column("failures", "INTEGER", true, 0, null, 1))
        _columnsBackups.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1))
        val _foreignKeysBackups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBackups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBackups: TableInfo = TableInfo("backups", _columnsBackups, _foreignKeysBackups,
            _indicesBackups)
        val _existingBackups: TableInfo = read(connection, "backups")
        if (!_infoBackups.equals(_existingBackups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |backups(com.raldarel.app.core.database.BackupRecordEntity).
              | Expected:
              |""".trimMargin() + _infoBackups + """
              |
              | Found:
              |""".trimMargin() + _existingBackups)
        }
        // media_hashes uses uri as its TEXT primary key; sharpness is the only REAL column
        // anywhere in this schema.
        val _columnsMediaHashes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaHashes.put("uri", TableInfo.Column("uri", "TEXT", true, 1, null, 1))
        _columnsMediaHashes.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, 1))
        _columnsMediaHashes.put("modifiedAt", TableInfo.Column("modifiedAt", "INTEGER", true, 0, null, 1))
        _columnsMediaHashes.put("sha256", TableInfo.Column("sha256", "TEXT", false, 0, null, 1))
        _columnsMediaHashes.put("dHash", TableInfo.Column("dHash", "INTEGER", false, 0, null, 1))
        _columnsMediaHashes.put("sharpness", TableInfo.Column("sharpness", "REAL", false, 0, null, 1))
        val _foreignKeysMediaHashes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaHashes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaHashes: TableInfo = TableInfo("media_hashes", _columnsMediaHashes,
            _foreignKeysMediaHashes, _indicesMediaHashes)
        val _existingMediaHashes: TableInfo = read(connection, "media_hashes")
        if (!_infoMediaHashes.equals(_existingMediaHashes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |media_hashes(com.raldarel.app.core.database.MediaHashEntity).
              | Expected:
              |""".trimMargin() + _infoMediaHashes + """
              |
              | Found:
              |""".trimMargin() + _existingMediaHashes)
        }
        // Reached only when all eight tables matched, so no message is needed.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Tracks all eight tables with no FTS shadow tables and no views, so both maps stay empty; a
   * table left out of this list would not notify observers when it changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "downloads", "operations",
        "recovery_scans", "recovery_results", "vault_items", "vault_albums", "backups",
        "media_hashes")
  }

  /**
   * Deletes the rows of all eight tables; false tells performClear that it has no foreign keys to
   * handle, which matches the empty foreign-key sets in onValidateSchema.
   */
  public override fun clearAllTables(): Unit {
    super.performClear(false, "downloads", "operations", "recovery_scans", "recovery_results",
        "vault_items", "vault_albums", "backups", "media_hashes")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing, so Room
   * can check when the database is built that every required converter was supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DownloadDao::class, DownloadDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OperationDao::class, OperationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecoveryDao::class, RecoveryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VaultDao::class, VaultDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BackupDao::class, BackupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MediaHashDao::class, MediaHashDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because the schema is at version 1 and declares no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Ignores the specs it is given and returns no migrations, consistent with the empty spec set
   * above.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazily built DAO, so repeated calls on one database object give the
   * same instance.
   */
  public override fun downloads(): DownloadDao = _downloadDao.value

  public override fun operations(): OperationDao = _operationDao.value

  public override fun recovery(): RecoveryDao = _recoveryDao.value

  public override fun vault(): VaultDao = _vaultDao.value

  public override fun backups(): BackupDao = _backupDao.value

  public override fun mediaHashes(): MediaHashDao = _mediaHashDao.value
}
