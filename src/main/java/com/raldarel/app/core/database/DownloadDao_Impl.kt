/*
 * Stores download records in the `downloads` table and reads them back. The constructor builds one
 * insert adapter and one `Converters`, and every method reuses them. Writes run through
 * `performSuspending` as a write transaction. One-shot reads run read-only and outside a
 * transaction, while `observeAll` and `observe` return flows that re-query after writes to the
 * table. Every read maps rows through `readAll`. Nullable text goes through `bindTextOrNull` on
 * the way in and through `textOrNull` on the way out, so SQL NULL and Kotlin null stay in step.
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
public class DownloadDao_Impl(
  __db: RoomDatabase,
) : DownloadDao {
  /**
   * The database that every call runs against, either through `performSuspending` for one-shot
   * work or through `createFlow` for observed queries.
   */
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused by every `upsert` call, so the insert SQL text is created a
   * single time per instance.
   */
  private val __insertAdapterOfDownloadEntity: EntityInsertAdapter<DownloadEntity>

  /**
   * A single instance serves `bind`, `setStatus` and `readAll`, so status is written and read back
   * through the same `ds` overloads.
   */
  private val __converters: Converters = Converters()
  init {
    this.__db = __db
    // OR REPLACE deletes the row with the same id and inserts the new one, so every column is
    // rewritten from the entity.
    this.__insertAdapterOfDownloadEntity = object : EntityInsertAdapter<DownloadEntity>() {
      // The column list, the 21 placeholders and the bind indices 1 to 21 in `bind` must stay in
      // the same order. A column added to one and not to the others shifts every later value into
      // the wrong column.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `downloads` (`id`,`url`,`fileName`,`mimeType`,`totalBytes`,`downloadedBytes`,`status`,`etag`,`lastModified`,`supportsResume`,`tempPath`,`destinationUri`,`errorCode`,`errorDetail`,`wifiOnly`,`expectedSha256`,`insecure`,`bytesPerSecond`,`createdAt`,`updatedAt`,`completedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Booleans are stored as 1 or 0 and nullable text goes through `bindTextOrNull`. For
      // example, an entity with `supportsResume = true` and `etag = null` binds 1 at index 10 and
      // NULL at index 8.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.url)
        statement.bindText(3, entity.fileName)
        bindTextOrNull(statement, 4, entity.mimeType)
        statement.bindLong(5, entity.totalBytes)
        statement.bindLong(6, entity.downloadedBytes)
        // The status column holds whatever text `__converters.ds` returns, and `readAll` passes
        // that text back through `ds`.
        statement.bindText(7, __converters.ds(entity.status))
        bindTextOrNull(statement, 8, entity.etag)
        bindTextOrNull(statement, 9, entity.lastModified)
        // true is stored as 1L and false as 0L. `readAll` turns any nonzero value back into true.
        statement.bindLong(10, if (entity.supportsResume) 1L else 0L)
        statement.bindText(11, entity.tempPath)
        bindTextOrNull(statement, 12, entity.destinationUri)
        bindTextOrNull(statement, 13, entity.errorCode)
        bindTextOrNull(statement, 14, entity.errorDetail)
        statement.bindLong(15, if (entity.wifiOnly) 1L else 0L)
        bindTextOrNull(statement, 16, entity.expectedSha256)
        statement.bindLong(17, if (entity.insecure) 1L else 0L)
        statement.bindLong(18, entity.bytesPerSecond)
        statement.bindLong(19, entity.createdAt)
        statement.bindLong(20, entity.updatedAt)
        // A null `completedAt` is stored as SQL NULL rather than 0, so `readAll` can tell an unset
        // time from a zero one.
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpCompletedAt)
        }
      }
    }
  }

  /**
   * Writes every column from `e` in a write transaction (`isReadOnly` false, `inTransaction`
   * true). The other update methods change only a few columns of an existing row and never create
   * one.
   */
  public override suspend fun upsert(e: DownloadEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDownloadEntity.insert(_connection, e)
  }

  /**
   * Runs read-only and outside a transaction. It maps the result with `readAll` and returns the
   * first row, or null when no row has this id.
   */
  public override suspend fun get(id: String): DownloadEntity? {
    val _sql: String = "SELECT * FROM downloads WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // `finally` closes the statement even when binding or row mapping throws.
      try {
        _stmt.bindText(1, id)
        readAll(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The flow re-runs the query whenever the downloads table changes. Newest update first.
   */
  public override fun observeAll(): Flow<List<DownloadEntity>> {
    val _sql: String = "SELECT * FROM downloads ORDER BY updatedAt DESC"
    // `inTransaction` is false and only the `downloads` table is watched. Any write to that table,
    // through this class or otherwise, makes the flow re-run the query and emit a fresh list.
    return createFlow(__db, false, arrayOf("downloads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no row has this id.
   */
  public override fun observe(id: String): Flow<DownloadEntity?> {
    val _sql: String = "SELECT * FROM downloads WHERE id = ?"
    // The flow watches the whole table, so a write to any row of `downloads` re-runs this query,
    // not only a write to this id.
    return createFlow(__db, false, arrayOf("downloads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        readAll(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the byte counts, speed and `updatedAt`, and leaves status untouched. When no row
   * has this id, the UPDATE matches nothing and nothing happens.
   */
  public override suspend fun progress(
    id: String,
    bytes: Long,
    total: Long,
    speed: Long,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE downloads SET downloadedBytes=?, totalBytes=?, bytesPerSecond=?, updatedAt=? WHERE id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindLong(1, bytes)
      _stmt.bindLong(2, total)
      _stmt.bindLong(3, speed)
      _stmt.bindLong(4, now)
      _stmt.bindText(5, id)
      // `step` executes the UPDATE. Its Boolean result is ignored because an UPDATE returns no
      // rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * `code` and `detail` are bound as given, so passing null writes NULL and erases any error
   * stored earlier. `completedAt` is not touched here.
   */
  public override suspend fun setStatus(
    id: String,
    status: DownloadStatus,
    code: String?,
    detail: String?,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE downloads SET status=?, errorCode=?, errorDetail=?, updatedAt=? WHERE id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, __converters.ds(status))
      bindTextOrNull(_stmt, 2, code)
      bindTextOrNull(_stmt, 3, detail)
      _stmt.bindLong(4, now)
      _stmt.bindText(5, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites `etag`, `lastModified`, `totalBytes` and `supportsResume` together. A null `etag`
   * or `modified` writes NULL and drops any value already stored.
   */
  public override suspend fun representation(
    id: String,
    etag: String?,
    modified: String?,
    total: Long,
    resume: Boolean,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE downloads SET etag=?, lastModified=?, totalBytes=?, supportsResume=?, updatedAt=? WHERE id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bindTextOrNull(_stmt, 1, etag)
      bindTextOrNull(_stmt, 2, modified)
      _stmt.bindLong(3, total)
      _stmt.bindLong(4, if (resume) 1L else 0L)
      _stmt.bindLong(5, now)
      _stmt.bindText(6, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun active(): List<DownloadEntity> {
    // Status is compared as literal text, so a row is matched only when `ds` stored exactly one of
    // these three strings. Results come oldest `createdAt` first.
    val _sql: String = "SELECT * FROM downloads WHERE status IN ('QUEUED','RUNNING','WAITING_NETWORK') ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A missing id deletes nothing and raises no error.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM downloads WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes only rows whose stored status text is exactly 'COMPLETED' or 'CANCELLED'. Rows with
   * any other status stay.
   */
  public override suspend fun clearFinished(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM downloads WHERE status IN ('COMPLETED','CANCELLED')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Binds SQL NULL for a null value instead of text, which `textOrNull` in `readAll` maps back to
   * null.
   */
  private fun bindTextOrNull(statement: SQLiteStatement, index: Int, value: String?) {
    if (value == null) {
      statement.bindNull(index)
    } else {
      statement.bindText(index, value)
    }
  }

  /**
   * Maps every row of a SELECT * FROM downloads. Columns are found by name; a missing column
   * throws.
   */
  private fun readAll(_stmt: SQLiteStatement): List<DownloadEntity> {
    // Column positions are looked up by name once, before the row loop, so the mapping does not
    // depend on the column order that `SELECT *` returns.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
    val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
    val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
    val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
    val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
    val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
    val _columnIndexOfSupportsResume: Int = getColumnIndexOrThrow(_stmt, "supportsResume")
    val _columnIndexOfTempPath: Int = getColumnIndexOrThrow(_stmt, "tempPath")
    val _columnIndexOfDestinationUri: Int = getColumnIndexOrThrow(_stmt, "destinationUri")
    val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
    val _columnIndexOfErrorDetail: Int = getColumnIndexOrThrow(_stmt, "errorDetail")
    val _columnIndexOfWifiOnly: Int = getColumnIndexOrThrow(_stmt, "wifiOnly")
    val _columnIndexOfExpectedSha256: Int = getColumnIndexOrThrow(_stmt, "expectedSha256")
    val _columnIndexOfInsecure: Int = getColumnIndexOrThrow(_stmt, "insecure")
    val _columnIndexOfBytesPerSecond: Int = getColumnIndexOrThrow(_stmt, "bytesPerSecond")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
    // `isNull` must be checked first: for a nullable text column this returns null instead of
    // reading a NULL cell as text.
    fun textOrNull(i: Int): String? = if (_stmt.isNull(i)) null else _stmt.getText(i)
    val _result: MutableList<DownloadEntity> = mutableListOf()
    // `step` returns false after the last row. An empty result gives an empty list, which `get`
    // and `observe` turn into null through `firstOrNull`.
    while (_stmt.step()) {
      // The arguments are positional and must follow the `DownloadEntity` constructor order.
      // `completedAt` checks `isNull` because `getLong` on NULL would yield 0.
      val _item = DownloadEntity(
        _stmt.getText(_columnIndexOfId),
        _stmt.getText(_columnIndexOfUrl),
        _stmt.getText(_columnIndexOfFileName),
        textOrNull(_columnIndexOfMimeType),
        _stmt.getLong(_columnIndexOfTotalBytes),
        _stmt.getLong(_columnIndexOfDownloadedBytes),
        __converters.ds(_stmt.getText(_columnIndexOfStatus)),
        textOrNull(_columnIndexOfEtag),
        textOrNull(_columnIndexOfLastModified),
        _stmt.getLong(_columnIndexOfSupportsResume).toInt() != 0,
        _stmt.getText(_columnIndexOfTempPath),
        textOrNull(_columnIndexOfDestinationUri),
        textOrNull(_columnIndexOfErrorCode),
        textOrNull(_columnIndexOfErrorDetail),
        _stmt.getLong(_columnIndexOfWifiOnly).toInt() != 0,
        textOrNull(_columnIndexOfExpectedSha256),
        _stmt.getLong(_columnIndexOfInsecure).toInt() != 0,
        _stmt.getLong(_columnIndexOfBytesPerSecond),
        _stmt.getLong(_columnIndexOfCreatedAt),
        _stmt.getLong(_columnIndexOfUpdatedAt),
        if (_stmt.isNull(_columnIndexOfCompletedAt)) null else _stmt.getLong(_columnIndexOfCompletedAt),
      )
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * Converters is created directly in this class, so no converter has to be supplied.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
