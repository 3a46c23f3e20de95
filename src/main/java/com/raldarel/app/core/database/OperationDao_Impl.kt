/*
 * Implements OperationDao on a RoomDatabase with explicit SQL. Inserts bind each OperationEntity
 * field to a positional parameter, and reads step through a prepared statement to rebuild the
 * entities column by column. Both directions pass the type column through Converters.op, so the
 * enum and its stored text stay matched. Writes go through performSuspending, while reads are
 * wrapped in createFlow on the operations table so they run again when that table changes. Every
 * prepared statement is closed in a finally block, so a failing step or conversion does not leave
 * it open.
 */
package com.raldarel.app.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class OperationDao_Impl(
  __db: RoomDatabase,
) : OperationDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call.
   */
  private val __insertAdapterOfOperationEntity: EntityInsertAdapter<OperationEntity>

  /**
   * One instance serves both the insert binding and the row reading in recent and all.
   */
  private val __converters: Converters = Converters()
  init {
    this.__db = __db
    this.__insertAdapterOfOperationEntity = object : EntityInsertAdapter<OperationEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the rowid: a default
      // OperationEntity with id 0 gets a fresh id, while id 5 is inserted as 5 and aborts if row 5
      // already exists.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `operations` (`id`,`type`,`title`,`successCount`,`failureCount`,`bytes`,`outputUri`,`sensitive`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OperationEntity) {
        // Parameter positions 1 to 9 must follow the column order in the INSERT text above.
        statement.bindLong(1, entity.id)
        // The enum is stored as whatever text Converters.op returns, and reads convert it back
        // with the same method.
        val _tmp: String = __converters.op(entity.type)
        statement.bindText(2, _tmp)
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.successCount.toLong())
        statement.bindLong(5, entity.failureCount.toLong())
        statement.bindLong(6, entity.bytes)
        val _tmpOutputUri: String? = entity.outputUri
        if (_tmpOutputUri == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpOutputUri)
        }
        // The Boolean is stored as 1 or 0, which is the value clearNonSensitive compares against.
        val _tmp_1: Int = if (entity.sensitive) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindLong(9, entity.timestamp)
      }
    }
  }

  /**
   * The flags run the insert as a write inside a transaction.
   */
  public override suspend fun insert(e: OperationEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfOperationEntity.insertAndReturnId(_connection, e)
    _result
  }

  public override fun recent(limit: Int): Flow<List<OperationEntity>> {
    val _sql: String = "SELECT * FROM operations ORDER BY timestamp DESC LIMIT ?"
    // The Flow emits a fresh list whenever the operations table is invalidated, not only once.
    return createFlow(__db, false, arrayOf("operations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // In SQLite a negative LIMIT means no upper bound, so recent(-1) returns every row like
        // all().
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once before the loop; a missing column throws
        // here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSuccessCount: Int = getColumnIndexOrThrow(_stmt, "successCount")
        val _columnIndexOfFailureCount: Int = getColumnIndexOrThrow(_stmt, "failureCount")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfOutputUri: Int = getColumnIndexOrThrow(_stmt, "outputUri")
        val _columnIndexOfSensitive: Int = getColumnIndexOrThrow(_stmt, "sensitive")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<OperationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OperationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpType: OperationType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __converters.op(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSuccessCount: Int
          // Integer columns come back as Long and are narrowed with toInt to match the Int fields.
          _tmpSuccessCount = _stmt.getLong(_columnIndexOfSuccessCount).toInt()
          val _tmpFailureCount: Int
          _tmpFailureCount = _stmt.getLong(_columnIndexOfFailureCount).toInt()
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpOutputUri: String?
          if (_stmt.isNull(_columnIndexOfOutputUri)) {
            _tmpOutputUri = null
          } else {
            _tmpOutputUri = _stmt.getText(_columnIndexOfOutputUri)
          }
          val _tmpSensitive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSensitive).toInt()
          // Any nonzero value reads as true, not only 1.
          _tmpSensitive = _tmp_1 != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // Arguments are positional and must follow the constructor order of OperationEntity.
          _item = OperationEntity(_tmpId,_tmpType,_tmpTitle,_tmpSuccessCount,_tmpFailureCount,_tmpBytes,_tmpOutputUri,_tmpSensitive,_tmpTimestamp)
          _result.add(_item)
        }
        // With no matching rows this is an empty list, not null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as recent, with no LIMIT parameter.
   */
  public override fun all(): Flow<List<OperationEntity>> {
    val _sql: String = "SELECT * FROM operations ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("operations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSuccessCount: Int = getColumnIndexOrThrow(_stmt, "successCount")
        val _columnIndexOfFailureCount: Int = getColumnIndexOrThrow(_stmt, "failureCount")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfOutputUri: Int = getColumnIndexOrThrow(_stmt, "outputUri")
        val _columnIndexOfSensitive: Int = getColumnIndexOrThrow(_stmt, "sensitive")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<OperationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OperationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpType: OperationType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __converters.op(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSuccessCount: Int
          _tmpSuccessCount = _stmt.getLong(_columnIndexOfSuccessCount).toInt()
          val _tmpFailureCount: Int
          _tmpFailureCount = _stmt.getLong(_columnIndexOfFailureCount).toInt()
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpOutputUri: String?
          if (_stmt.isNull(_columnIndexOfOutputUri)) {
            _tmpOutputUri = null
          } else {
            _tmpOutputUri = _stmt.getText(_columnIndexOfOutputUri)
          }
          val _tmpSensitive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSensitive).toInt()
          _tmpSensitive = _tmp_1 != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = OperationEntity(_tmpId,_tmpType,_tmpTitle,_tmpSuccessCount,_tmpFailureCount,_tmpBytes,_tmpOutputUri,_tmpSensitive,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row, sensitive ones included, in a write transaction.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM operations"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A DELETE returns no rows, so a single step executes it.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same as clear, limited to rows whose sensitive flag is 0.
   */
  public override suspend fun clearNonSensitive(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM operations WHERE sensitive = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list, so no converter instance is asked of the database; Converters is
     * created directly in this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
