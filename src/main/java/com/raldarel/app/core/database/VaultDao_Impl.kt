/*
 * Maps two SQLite tables, vault_items and vault_albums, to VaultItemEntity and VaultAlbumEntity
 * objects and back for the VaultDao interface. Writes run through performSuspending on a writable
 * connection inside a transaction, while one-shot reads use a read-only connection without one.
 * The four Flow queries are built with createFlow and re-run after writes to the table they name.
 * Item rows are soft-deleted by setting deletedAt, which moves them from items() and count() to
 * deleted(); only purge and wipeItems remove item rows. deleteAlbum touches only vault_albums and
 * detachAlbum touches only vault_items.
 */
package com.raldarel.app.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds the database handle and two upsert adapters that are built once in init. Each query method
 * prepares its own statement on the connection it is handed and closes it in a finally block, so
 * no statement outlives one call.
 */
@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier")
public class VaultDao_Impl(
  __db: RoomDatabase,
) : VaultDao {
  /**
   * Passed to performSuspending and createFlow. It supplies the connections and the table
   * invalidation that makes the Flow queries re-run.
   */
  private val __db: RoomDatabase

  /**
   * Writes one VaultItemEntity. The insert statement runs first, and on a primary-key conflict the
   * update statement keyed by id runs instead, so an existing id is overwritten rather than
   * raising a conflict.
   */
  private val __upsertAdapterOfVaultItemEntity: EntityUpsertAdapter<VaultItemEntity>

  /**
   * Uses the same insert-then-update scheme for vault_albums, keyed by the album id.
   */
  private val __upsertAdapterOfVaultAlbumEntity: EntityUpsertAdapter<VaultAlbumEntity>
  /**
   * Both adapters are built here, once per DAO instance, so their SQL text and bind code are
   * shared by every later upsert call.
   */
  init {
    this.__db = __db
    this.__upsertAdapterOfVaultItemEntity = EntityUpsertAdapter<VaultItemEntity>(object : EntityInsertAdapter<VaultItemEntity>() {
      // There are nine placeholders in column order, and bind must fill indexes 1 to 9 in exactly
      // this order. Adding a column means changing both the column list and every bind index after
      // it.
      protected override fun createQuery(): String = "INSERT INTO `vault_items` (`id`,`albumId`,`encMeta`,`blobFile`,`thumbFile`,`isVideo`,`favorite`,`importedAt`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // SQLite bind indexes start at 1. Nullable properties go through bindNull so the column
      // stores SQL NULL, which the deletedAt IS NULL filters in the queries below test for.
      protected override fun bind(statement: SQLiteStatement, entity: VaultItemEntity) {
        statement.bindText(1, entity.id)
        val _tmpAlbumId: String? = entity.albumId
        if (_tmpAlbumId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpAlbumId)
        }
        // encMeta and blobFile are bound without a null branch because the readers below treat
        // them as non-null.
        statement.bindBlob(3, entity.encMeta)
        statement.bindText(4, entity.blobFile)
        val _tmpThumbFile: String? = entity.thumbFile
        if (_tmpThumbFile == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpThumbFile)
        }
        // Booleans are stored as integers, with true as 1 and false as 0. The readers below turn
        // any nonzero value back into true.
        val _tmp: Int = if (entity.isVideo) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.favorite) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        // importedAt is a plain long, and items() sorts on it in descending order.
        statement.bindLong(8, entity.importedAt)
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpDeletedAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<VaultItemEntity>() {
      // The id appears twice: index 1 rewrites the id column with the same value and index 10
      // selects the row. The row is updated in place and never moved to another key.
      protected override fun createQuery(): String = "UPDATE `vault_items` SET `id` = ?,`albumId` = ?,`encMeta` = ?,`blobFile` = ?,`thumbFile` = ?,`isVideo` = ?,`favorite` = ?,`importedAt` = ?,`deletedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: VaultItemEntity) {
        statement.bindText(1, entity.id)
        val _tmpAlbumId: String? = entity.albumId
        if (_tmpAlbumId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpAlbumId)
        }
        statement.bindBlob(3, entity.encMeta)
        statement.bindText(4, entity.blobFile)
        val _tmpThumbFile: String? = entity.thumbFile
        if (_tmpThumbFile == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpThumbFile)
        }
        val _tmp: Int = if (entity.isVideo) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.favorite) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.importedAt)
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpDeletedAt)
        }
        // This tenth argument feeds WHERE id = ?. Left unbound it would be NULL, and the update
        // would match no row.
        statement.bindText(10, entity.id)
      }
    })
    this.__upsertAdapterOfVaultAlbumEntity = EntityUpsertAdapter<VaultAlbumEntity>(object : EntityInsertAdapter<VaultAlbumEntity>() {
      // Album rows have three columns: id as text, encName as a blob and createdAt as a long.
      protected override fun createQuery(): String = "INSERT INTO `vault_albums` (`id`,`encName`,`createdAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VaultAlbumEntity) {
        statement.bindText(1, entity.id)
        statement.bindBlob(2, entity.encName)
        statement.bindLong(3, entity.createdAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<VaultAlbumEntity>() {
      // As with items, the id is bound both to SET at index 1 and to WHERE at index 4.
      protected override fun createQuery(): String = "UPDATE `vault_albums` SET `id` = ?,`encName` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: VaultAlbumEntity) {
        statement.bindText(1, entity.id)
        statement.bindBlob(2, entity.encName)
        statement.bindLong(3, entity.createdAt)
        statement.bindText(4, entity.id)
      }
    })
  }

  /**
   * Runs the item upsert with read-only false and in-transaction true. The insert attempt and any
   * fallback update therefore commit or fail together.
   */
  public override suspend fun upsertItem(item: VaultItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfVaultItemEntity.upsert(_connection, item)
  }

  /**
   * Returns a live list of items whose deletedAt is NULL, newest importedAt first. createFlow
   * re-runs the query after writes to vault_items, so a setDeleted call drops a row from this list
   * and adds it to deleted().
   */
  public override fun items(): Flow<List<VaultItemEntity>> {
    val _sql: String = "SELECT * FROM vault_items WHERE deletedAt IS NULL ORDER BY importedAt DESC"
    return createFlow(__db, false, arrayOf("vault_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so a failing column lookup or row read does not leak
      // it.
      try {
        // Column indexes are resolved by name once per run, before any row is stepped.
        // getColumnIndexOrThrow throws if SELECT * no longer returns a column, rather than letting
        // the loop read the wrong slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfEncMeta: Int = getColumnIndexOrThrow(_stmt, "encMeta")
        val _columnIndexOfBlobFile: Int = getColumnIndexOrThrow(_stmt, "blobFile")
        val _columnIndexOfThumbFile: Int = getColumnIndexOrThrow(_stmt, "thumbFile")
        val _columnIndexOfIsVideo: Int = getColumnIndexOrThrow(_stmt, "isVideo")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<VaultItemEntity> = mutableListOf()
        // step() returns true once per row and false after the last. An empty table therefore
        // yields an empty list, not null.
        while (_stmt.step()) {
          val _item: VaultItemEntity
          val _tmpId: String
          // id, encMeta and blobFile are read without a NULL check. albumId, thumbFile and
          // deletedAt are tested with isNull first so that SQL NULL becomes Kotlin null.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpEncMeta: ByteArray
          _tmpEncMeta = _stmt.getBlob(_columnIndexOfEncMeta)
          val _tmpBlobFile: String
          _tmpBlobFile = _stmt.getText(_columnIndexOfBlobFile)
          val _tmpThumbFile: String?
          if (_stmt.isNull(_columnIndexOfThumbFile)) {
            _tmpThumbFile = null
          } else {
            _tmpThumbFile = _stmt.getText(_columnIndexOfThumbFile)
          }
          val _tmpIsVideo: Boolean
          val _tmp: Int
          // The value is read as a long, narrowed to Int and compared with 0. A stored 1 gives
          // true, 0 gives false, and a stray 2 would also give true.
          _tmp = _stmt.getLong(_columnIndexOfIsVideo).toInt()
          _tmpIsVideo = _tmp != 0
          val _tmpFavorite: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_1 != 0
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          // The constructor arguments are positional and follow this order: id, albumId, encMeta,
          // blobFile, thumbFile, isVideo, favorite, importedAt, deletedAt.
          _item = VaultItemEntity(_tmpId,_tmpAlbumId,_tmpEncMeta,_tmpBlobFile,_tmpThumbFile,_tmpIsVideo,_tmpFavorite,_tmpImportedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a set of ids once, including soft-deleted rows, since there is no deletedAt filter.
   * The SQL is built per call with one placeholder per id: for ids [a, b, c] it ends in IN
   * (?,?,?), with a, b and c bound to indexes 1 to 3. An empty list gives IN (), which SQLite
   * accepts and which matches no rows. A repeated id still returns its row once, and there is no
   * ORDER BY.
   */
  public override suspend fun items(ids: List<String>): List<VaultItemEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM vault_items WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Uses a read-only connection without a transaction. The statement is prepared inside the
    // block because it belongs to that connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex advances once per id, so the bound values line up with the placeholders appended
      // above.
      var _argIndex: Int = 1
      try {
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfEncMeta: Int = getColumnIndexOrThrow(_stmt, "encMeta")
        val _columnIndexOfBlobFile: Int = getColumnIndexOrThrow(_stmt, "blobFile")
        val _columnIndexOfThumbFile: Int = getColumnIndexOrThrow(_stmt, "thumbFile")
        val _columnIndexOfIsVideo: Int = getColumnIndexOrThrow(_stmt, "isVideo")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<VaultItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: VaultItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpEncMeta: ByteArray
          _tmpEncMeta = _stmt.getBlob(_columnIndexOfEncMeta)
          val _tmpBlobFile: String
          _tmpBlobFile = _stmt.getText(_columnIndexOfBlobFile)
          val _tmpThumbFile: String?
          if (_stmt.isNull(_columnIndexOfThumbFile)) {
            _tmpThumbFile = null
          } else {
            _tmpThumbFile = _stmt.getText(_columnIndexOfThumbFile)
          }
          val _tmpIsVideo: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVideo).toInt()
          _tmpIsVideo = _tmp != 0
          val _tmpFavorite: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_1 != 0
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item_1 = VaultItemEntity(_tmpId,_tmpAlbumId,_tmpEncMeta,_tmpBlobFile,_tmpThumbFile,_tmpIsVideo,_tmpFavorite,_tmpImportedAt,_tmpDeletedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns trashed items, most recently deleted first. Rows with deletedAt NULL never appear
   * here, so this Flow and items() split the table with no overlap.
   */
  public override fun deleted(): Flow<List<VaultItemEntity>> {
    val _sql: String = "SELECT * FROM vault_items WHERE deletedAt IS NOT NULL ORDER BY deletedAt DESC"
    return createFlow(__db, false, arrayOf("vault_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfEncMeta: Int = getColumnIndexOrThrow(_stmt, "encMeta")
        val _columnIndexOfBlobFile: Int = getColumnIndexOrThrow(_stmt, "blobFile")
        val _columnIndexOfThumbFile: Int = getColumnIndexOrThrow(_stmt, "thumbFile")
        val _columnIndexOfIsVideo: Int = getColumnIndexOrThrow(_stmt, "isVideo")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<VaultItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VaultItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpEncMeta: ByteArray
          _tmpEncMeta = _stmt.getBlob(_columnIndexOfEncMeta)
          val _tmpBlobFile: String
          _tmpBlobFile = _stmt.getText(_columnIndexOfBlobFile)
          val _tmpThumbFile: String?
          if (_stmt.isNull(_columnIndexOfThumbFile)) {
            _tmpThumbFile = null
          } else {
            _tmpThumbFile = _stmt.getText(_columnIndexOfThumbFile)
          }
          val _tmpIsVideo: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVideo).toInt()
          _tmpIsVideo = _tmp != 0
          val _tmpFavorite: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_1 != 0
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item = VaultItemEntity(_tmpId,_tmpAlbumId,_tmpEncMeta,_tmpBlobFile,_tmpThumbFile,_tmpIsVideo,_tmpFavorite,_tmpImportedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a snapshot of non-deleted items with no ORDER BY, so the row order is whatever SQLite
   * returns. Unlike items(), it reads once and does not follow later writes.
   */
  public override suspend fun allLive(): List<VaultItemEntity> {
    val _sql: String = "SELECT * FROM vault_items WHERE deletedAt IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfEncMeta: Int = getColumnIndexOrThrow(_stmt, "encMeta")
        val _columnIndexOfBlobFile: Int = getColumnIndexOrThrow(_stmt, "blobFile")
        val _columnIndexOfThumbFile: Int = getColumnIndexOrThrow(_stmt, "thumbFile")
        val _columnIndexOfIsVideo: Int = getColumnIndexOrThrow(_stmt, "isVideo")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<VaultItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VaultItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpEncMeta: ByteArray
          _tmpEncMeta = _stmt.getBlob(_columnIndexOfEncMeta)
          val _tmpBlobFile: String
          _tmpBlobFile = _stmt.getText(_columnIndexOfBlobFile)
          val _tmpThumbFile: String?
          if (_stmt.isNull(_columnIndexOfThumbFile)) {
            _tmpThumbFile = null
          } else {
            _tmpThumbFile = _stmt.getText(_columnIndexOfThumbFile)
          }
          val _tmpIsVideo: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVideo).toInt()
          _tmpIsVideo = _tmp != 0
          val _tmpFavorite: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_1 != 0
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item = VaultItemEntity(_tmpId,_tmpAlbumId,_tmpEncMeta,_tmpBlobFile,_tmpThumbFile,_tmpIsVideo,_tmpFavorite,_tmpImportedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row regardless of deletedAt, also unordered. items(ids) is the only other read
   * here that ignores deletedAt.
   */
  public override suspend fun allIncludingDeleted(): List<VaultItemEntity> {
    val _sql: String = "SELECT * FROM vault_items"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfEncMeta: Int = getColumnIndexOrThrow(_stmt, "encMeta")
        val _columnIndexOfBlobFile: Int = getColumnIndexOrThrow(_stmt, "blobFile")
        val _columnIndexOfThumbFile: Int = getColumnIndexOrThrow(_stmt, "thumbFile")
        val _columnIndexOfIsVideo: Int = getColumnIndexOrThrow(_stmt, "isVideo")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<VaultItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VaultItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpEncMeta: ByteArray
          _tmpEncMeta = _stmt.getBlob(_columnIndexOfEncMeta)
          val _tmpBlobFile: String
          _tmpBlobFile = _stmt.getText(_columnIndexOfBlobFile)
          val _tmpThumbFile: String?
          if (_stmt.isNull(_columnIndexOfThumbFile)) {
            _tmpThumbFile = null
          } else {
            _tmpThumbFile = _stmt.getText(_columnIndexOfThumbFile)
          }
          val _tmpIsVideo: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVideo).toInt()
          _tmpIsVideo = _tmp != 0
          val _tmpFavorite: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_1 != 0
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item = VaultItemEntity(_tmpId,_tmpAlbumId,_tmpEncMeta,_tmpBlobFile,_tmpThumbFile,_tmpIsVideo,_tmpFavorite,_tmpImportedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads a single row by id, trashed or not. Only the first row step() returns is read, and when
   * nothing matches the result is null rather than an exception.
   */
  public override suspend fun item(id: String): VaultItemEntity? {
    val _sql: String = "SELECT * FROM vault_items WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The id is the only parameter, at index 1, and _argIndex is not advanced afterwards.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfEncMeta: Int = getColumnIndexOrThrow(_stmt, "encMeta")
        val _columnIndexOfBlobFile: Int = getColumnIndexOrThrow(_stmt, "blobFile")
        val _columnIndexOfThumbFile: Int = getColumnIndexOrThrow(_stmt, "thumbFile")
        val _columnIndexOfIsVideo: Int = getColumnIndexOrThrow(_stmt, "isVideo")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: VaultItemEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpEncMeta: ByteArray
          _tmpEncMeta = _stmt.getBlob(_columnIndexOfEncMeta)
          val _tmpBlobFile: String
          _tmpBlobFile = _stmt.getText(_columnIndexOfBlobFile)
          val _tmpThumbFile: String?
          if (_stmt.isNull(_columnIndexOfThumbFile)) {
            _tmpThumbFile = null
          } else {
            _tmpThumbFile = _stmt.getText(_columnIndexOfThumbFile)
          }
          val _tmpIsVideo: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVideo).toInt()
          _tmpIsVideo = _tmp != 0
          val _tmpFavorite: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_1 != 0
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _result = VaultItemEntity(_tmpId,_tmpAlbumId,_tmpEncMeta,_tmpBlobFile,_tmpThumbFile,_tmpIsVideo,_tmpFavorite,_tmpImportedAt,_tmpDeletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns trashed items whose deletedAt is strictly earlier than before. With before = 1000, a
   * row deleted at 999 is returned and one deleted at 1000 is not. Live rows fail the IS NOT NULL
   * test, and this call only reads.
   */
  public override suspend fun expired(before: Long): List<VaultItemEntity> {
    val _sql: String = "SELECT * FROM vault_items WHERE deletedAt IS NOT NULL AND deletedAt < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // before is compared directly with stored deletedAt values, so it must use the same unit
        // as the value passed to setDeleted.
        _stmt.bindLong(_argIndex, before)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfEncMeta: Int = getColumnIndexOrThrow(_stmt, "encMeta")
        val _columnIndexOfBlobFile: Int = getColumnIndexOrThrow(_stmt, "blobFile")
        val _columnIndexOfThumbFile: Int = getColumnIndexOrThrow(_stmt, "thumbFile")
        val _columnIndexOfIsVideo: Int = getColumnIndexOrThrow(_stmt, "isVideo")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<VaultItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VaultItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAlbumId: String?
          if (_stmt.isNull(_columnIndexOfAlbumId)) {
            _tmpAlbumId = null
          } else {
            _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          }
          val _tmpEncMeta: ByteArray
          _tmpEncMeta = _stmt.getBlob(_columnIndexOfEncMeta)
          val _tmpBlobFile: String
          _tmpBlobFile = _stmt.getText(_columnIndexOfBlobFile)
          val _tmpThumbFile: String?
          if (_stmt.isNull(_columnIndexOfThumbFile)) {
            _tmpThumbFile = null
          } else {
            _tmpThumbFile = _stmt.getText(_columnIndexOfThumbFile)
          }
          val _tmpIsVideo: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVideo).toInt()
          _tmpIsVideo = _tmp != 0
          val _tmpFavorite: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_1 != 0
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _item = VaultItemEntity(_tmpId,_tmpAlbumId,_tmpEncMeta,_tmpBlobFile,_tmpThumbFile,_tmpIsVideo,_tmpFavorite,_tmpImportedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the count of live items as a Flow, re-queried after writes to vault_items. COUNT(*)
   * returns exactly one row even on an empty table, so the else branch giving 0 is a fallback.
   * Column 0 is read as a long and narrowed to Int.
   */
  public override fun count(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM vault_items WHERE deletedAt IS NULL"
    return createFlow(__db, false, arrayOf("vault_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all albums, oldest createdAt first, as a Flow that watches vault_albums only. Writes
   * that touch only vault_items, such as move, do not re-trigger it.
   */
  public override fun albums(): Flow<List<VaultAlbumEntity>> {
    val _sql: String = "SELECT * FROM vault_albums ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("vault_albums")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEncName: Int = getColumnIndexOrThrow(_stmt, "encName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<VaultAlbumEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VaultAlbumEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          // encName is read as raw bytes and passed on unchanged.
          val _tmpEncName: ByteArray
          _tmpEncName = _stmt.getBlob(_columnIndexOfEncName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = VaultAlbumEntity(_tmpId,_tmpEncName,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a one-shot, unordered snapshot of every album row.
   */
  public override suspend fun allAlbums(): List<VaultAlbumEntity> {
    val _sql: String = "SELECT * FROM vault_albums"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEncName: Int = getColumnIndexOrThrow(_stmt, "encName")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<VaultAlbumEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VaultAlbumEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEncName: ByteArray
          _tmpEncName = _stmt.getBlob(_columnIndexOfEncName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = VaultAlbumEntity(_tmpId,_tmpEncName,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets albumId on many items in one statement. The album value takes placeholder 1 and the ids
   * start at 2. For ids [x, y] and albumId A, the SQL is UPDATE vault_items SET albumId = ? WHERE
   * id IN (?,?), with A at 1, x at 2 and y at 3. A null albumId is stored as NULL. The album id is
   * not checked against vault_albums here.
   */
  public override suspend fun move(ids: List<String>, albumId: String?): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE vault_items SET albumId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (albumId == null) {
          // A null albumId must go through bindNull so the column becomes SQL NULL, the same state
          // detachAlbum produces.
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, albumId)
        }
        // _argIndex is set to 2 explicitly so the id loop starts right after the single SET
        // parameter, whichever branch ran.
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // An UPDATE returns no rows, so one step() executes it. The return value is ignored and
        // the number of matched rows is not reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Follows the same shape as move: favorite takes placeholder 1 and the ids fill index 2 onward,
   * inside a write transaction.
   */
  public override suspend fun setFavorite(ids: List<String>, fav: Boolean): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE vault_items SET favorite = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // fav is converted before the try block. true binds 1 and false binds 0, matching how the
      // readers decode favorite.
      val _tmp: Int = if (fav) 1 else 0
      try {
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Handles soft delete and restore in one call. A non-null at stamps deletedAt, moving the items
   * from items() and count() to deleted(); a null at clears it and moves them back. The value
   * stored here is what expired(before) later compares against.
   */
  public override suspend fun setDeleted(ids: List<String>, at: Long?): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE vault_items SET deletedAt = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // A null at must go through bindNull so deletedAt becomes SQL NULL, the value the IS NULL
        // filters in items(), allLive() and count() test for.
        if (at == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, at)
        }
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes item rows for good, trashed or live alike, since there is no deletedAt filter. An
   * empty ids list gives IN () and deletes nothing. Only rows change: the files named by blobFile
   * and thumbFile are not touched here.
   */
  public override suspend fun purge(ids: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM vault_items WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The album counterpart of upsertItem: inserts, or updates by id on a conflict, inside a write
   * transaction.
   */
  public override suspend fun upsertAlbum(album: VaultAlbumEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfVaultAlbumEntity.upsert(_connection, album)
  }

  /**
   * Deletes only the vault_albums row. Items that still carry this id in albumId keep it until
   * detachAlbum or move clears it.
   */
  public override suspend fun deleteAlbum(id: String): Unit {
    val _sql: String = "DELETE FROM vault_albums WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears albumId on every item that points at the given album, trashed ones included, since
   * there is no deletedAt filter. Items in other albums or with no album are untouched.
   */
  public override suspend fun detachAlbum(id: String): Unit {
    val _sql: String = "UPDATE vault_items SET albumId = NULL WHERE albumId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every item row, live and trashed, in a write transaction. vault_albums is left alone,
   * so clearing both tables also needs wipeAlbums.
   */
  public override suspend fun wipeItems(): Unit {
    val _sql: String = "DELETE FROM vault_items"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every album row without touching vault_items, so the albumId values on items stay as
   * they are unless another call changes them.
   */
  public override suspend fun wipeAlbums(): Unit {
    val _sql: String = "DELETE FROM vault_albums"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no type converters. Each column maps directly to text, blob or long, and booleans
     * are handled inline as 1 and 0.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
