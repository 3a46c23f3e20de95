/*
 * Implements MediaHashDao on Room's SQLite connection API for the media_hashes table. Construction
 * builds one upsert adapter from an INSERT half and an UPDATE half, and both bind the six entity
 * fields in column order. upsert hands the whole list to that adapter inside a write transaction.
 * get builds its IN clause on each call to fit the number of uris, binds them, and maps each
 * result row back into a MediaHashEntity.
 */
package com.raldarel.app.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class MediaHashDao_Impl(
  __db: RoomDatabase,
) : MediaHashDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfMediaHashEntity: EntityUpsertAdapter<MediaHashEntity>
  init {
    this.__db = __db
    // Room's upsert adapter tries the INSERT for each entity and, on a uniqueness conflict, runs
    // the UPDATE for that entity instead.
    this.__upsertAdapterOfMediaHashEntity = EntityUpsertAdapter<MediaHashEntity>(object :
        EntityInsertAdapter<MediaHashEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `media_hashes` (`uri`,`size`,`modifiedAt`,`sha256`,`dHash`,`sharpness`) VALUES (?,?,?,?,?,?)"

      // Parameters 1 to 6 must follow the column order in the INSERT text; sha256, dHash and
      // sharpness are bound as SQL NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: MediaHashEntity) {
        statement.bindText(1, entity.uri)
        statement.bindLong(2, entity.size)
        statement.bindLong(3, entity.modifiedAt)
        val _tmpSha256: String? = entity.sha256
        if (_tmpSha256 == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSha256)
        }
        val _tmpDHash: Long? = entity.dHash
        if (_tmpDHash == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpDHash)
        }
        val _tmpSharpness: Double? = entity.sharpness
        if (_tmpSharpness == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpSharpness)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<MediaHashEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `media_hashes` SET `uri` = ?,`size` = ?,`modifiedAt` = ?,`sha256` = ?,`dHash` = ?,`sharpness` = ? WHERE `uri` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MediaHashEntity) {
        statement.bindText(1, entity.uri)
        statement.bindLong(2, entity.size)
        statement.bindLong(3, entity.modifiedAt)
        val _tmpSha256: String? = entity.sha256
        if (_tmpSha256 == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSha256)
        }
        val _tmpDHash: Long? = entity.dHash
        if (_tmpDHash == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpDHash)
        }
        val _tmpSharpness: Double? = entity.sharpness
        if (_tmpSharpness == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpSharpness)
        }
        // Parameter 7 fills WHERE uri = ?, so the update targets the existing row that has the
        // entity's own uri.
        statement.bindText(7, entity.uri)
      }
    })
  }

  /**
   * Passing read-only false and transaction true writes the whole list in one transaction, so a
   * failure partway leaves none of it applied.
   */
  public override suspend fun upsert(list: List<MediaHashEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfMediaHashEntity.upsert(_connection, list)
  }

  /**
   * Uris with no row are simply absent from the result, and a uri listed twice still yields its
   * row once. With no ORDER BY, the result order is whatever SQLite returns.
   */
  public override suspend fun get(uris: List<String>): List<MediaHashEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM media_hashes WHERE uri IN (")
    val _inputSize: Int = uris.size
    // The placeholder count has to follow the list size, so the SQL is built on each call; for
    // three uris the clause becomes IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are 1-based and are bound in list order, one per placeholder.
        var _argIndex: Int = 1
        for (_item: String in uris) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // SELECT * gives no fixed column positions, so each index is looked up by name, and a
        // missing column throws.
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modifiedAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfDHash: Int = getColumnIndexOrThrow(_stmt, "dHash")
        val _columnIndexOfSharpness: Int = getColumnIndexOrThrow(_stmt, "sharpness")
        val _result: MutableList<MediaHashEntity> = mutableListOf<MediaHashEntity>()
        while (_stmt.step()) {
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpModifiedAt: Long
          _tmpModifiedAt = _stmt.getLong(_columnIndexOfModifiedAt)
          val _tmpSha256: String?
          if (_stmt.isNull(_columnIndexOfSha256)) {
            _tmpSha256 = null
          } else {
            _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          }
          val _tmpDHash: Long?
          if (_stmt.isNull(_columnIndexOfDHash)) {
            _tmpDHash = null
          } else {
            _tmpDHash = _stmt.getLong(_columnIndexOfDHash)
          }
          val _tmpSharpness: Double?
          if (_stmt.isNull(_columnIndexOfSharpness)) {
            _tmpSharpness = null
          } else {
            _tmpSharpness = _stmt.getDouble(_columnIndexOfSharpness)
          }
          // The argument order must match MediaHashEntity's constructor: uri, size, modifiedAt,
          // sha256, dHash, sharpness.
          val _item_1: MediaHashEntity =
              MediaHashEntity(_tmpUri,_tmpSize,_tmpModifiedAt,_tmpSha256,_tmpDHash,_tmpSharpness)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps to a String, Long or Double without a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
