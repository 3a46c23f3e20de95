/*
 * Implements BackupDao on Room's SQLite driver API. An insert adapter binds entity fields to a
 * prepared INSERT. all() builds a Flow that re-runs the SELECT and maps each row back into a
 * BackupRecordEntity. Booleans are stored as 0/1 integers in both directions, and the bind
 * positions must follow the INSERT's column list.
 */
package com.raldarel.app.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION",
    "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class BackupDao_Impl(
  __db: RoomDatabase,
) : BackupDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBackupRecordEntity: EntityInsertAdapter<BackupRecordEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBackupRecordEntity = object : EntityInsertAdapter<BackupRecordEntity>() {
      // nullif(?, 0) turns an id of 0, the entity default, into NULL so SQLite assigns a new
      // rowid. Any other id is inserted as given, and a duplicate id aborts with a constraint
      // error.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `backups` (`id`,`restore`,`itemCount`,`bytes`,`success`,`failures`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BackupRecordEntity) {
        statement.bindLong(1, entity.id)
        val _tmp: Int = if (entity.restore) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindLong(3, entity.itemCount.toLong())
        statement.bindLong(4, entity.bytes)
        val _tmp_1: Int = if (entity.success) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        statement.bindLong(6, entity.failures.toLong())
        statement.bindLong(7, entity.timestamp)
      }
    }
  }

  /**
   * Runs the adapter on a writable connection inside a transaction, suspending until the insert
   * completes.
   */
  public override suspend fun insert(b: BackupRecordEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBackupRecordEntity.insert(_connection, b)
  }

  public override fun all(): Flow<List<BackupRecordEntity>> {
    val _sql: String = "SELECT * FROM backups ORDER BY timestamp DESC"
    // The table list tells Room to re-run the query and emit a fresh list whenever the backups
    // table is written.
    return createFlow(__db, false, arrayOf("backups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up once per query, before any row is stepped; a missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRestore: Int = getColumnIndexOrThrow(_stmt, "restore")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfSuccess: Int = getColumnIndexOrThrow(_stmt, "success")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<BackupRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BackupRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRestore: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRestore).toInt()
          // Any nonzero stored value reads as true, so the 1 written by bind maps back to true.
          _tmpRestore = _tmp != 0
          val _tmpItemCount: Int
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpSuccess: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSuccess).toInt()
          _tmpSuccess = _tmp_1 != 0
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // Arguments follow the entity's constructor order: id, restore, itemCount, bytes,
          // success, failures, timestamp.
          _item = BackupRecordEntity(_tmpId,_tmpRestore,_tmpItemCount,_tmpBytes,_tmpSuccess,_tmpFailures,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a getter or the constructor throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every backups column is a primitive read directly, without the
     * enum Converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
