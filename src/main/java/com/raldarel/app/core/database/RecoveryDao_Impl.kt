/*
 * Implements RecoveryDao on a Room database for two tables, recovery_scans and recovery_results.
 * Writes go through two insert adapters built in init, or through UPDATE and DELETE statements,
 * and each runs in performSuspending as a non-read-only transaction. One-shot reads run read-only
 * outside a transaction, while scans() and results() return Flows that re-run their query whenever
 * Room reports that the named table changed. Every read prepares a SELECT *, looks up column
 * positions by name, maps each row into an entity, and closes the statement in a finally block.
 * The sourceType, evidence and integrity columns pass through the rs, re and ig members of one
 * shared Converters instance, both when binding and when reading.
 */
package com.raldarel.app.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Receives the RoomDatabase that owns the connections. No method keeps a connection of its own;
 * each one borrows a connection through performSuspending or createFlow for the length of a single
 * block.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class RecoveryDao_Impl(
  __db: RoomDatabase,
) : RecoveryDao {
  private val __db: RoomDatabase

  /**
   * Holds the INSERT SQL and the binding rules for RecoveryScanEntity, so insertScan only needs a
   * connection and an entity.
   */
  private val __insertAdapterOfRecoveryScanEntity: EntityInsertAdapter<RecoveryScanEntity>

  /**
   * Holds the INSERT SQL and the binding rules for RecoveryResultEntity; insertResults hands it a
   * whole list at once.
   */
  private val __insertAdapterOfRecoveryResultEntity: EntityInsertAdapter<RecoveryResultEntity>

  /**
   * Created directly here and shared by the result adapter and by every result-reading query.
   * getRequiredConverters returns an empty list, so the database is not asked to supply this
   * instance.
   */
  private val __converters: Converters = Converters()
  init {
    this.__db = __db
    // The adapters are assigned after __db because both are fixed for the object's life and are
    // used by the insert methods.
    this.__insertAdapterOfRecoveryScanEntity = object : EntityInsertAdapter<RecoveryScanEntity>() {
      // OR REPLACE means inserting a scan whose id already exists overwrites that row instead of
      // failing, so calling insertScan again with the same id updates the scan's counters and
      // finish time.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `recovery_scans` (`id`,`sources`,`startedAt`,`finishedAt`,`examined`,`found`,`cancelled`,`errors`) VALUES (?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and must follow the column order in createQuery: id=1,
      // sources=2, startedAt=3, finishedAt=4, examined=5, found=6, cancelled=7, errors=8.
      protected override fun bind(statement: SQLiteStatement, entity: RecoveryScanEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sources)
        statement.bindLong(3, entity.startedAt)
        // A null finishedAt is written as SQL NULL, not as 0, so a scan still in progress stays
        // distinguishable from one that finished at time 0.
        val _tmpFinishedAt: Long? = entity.finishedAt
        if (_tmpFinishedAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpFinishedAt)
        }
        statement.bindLong(5, entity.examined.toLong())
        statement.bindLong(6, entity.found.toLong())
        // The Boolean is stored as an integer, true as 1 and false as 0; the readers turn any
        // nonzero value back into true.
        val _tmp: Int = if (entity.cancelled) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmpErrors: String? = entity.errors
        if (_tmpErrors == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpErrors)
        }
      }
    }
    // Result rows use their own adapter because they carry sixteen columns, three of which pass
    // through the converters.
    this.__insertAdapterOfRecoveryResultEntity = object :
        EntityInsertAdapter<RecoveryResultEntity>() {
      // nullif(?, 0) sends NULL whenever the bound id is 0 and passes any other id through
      // unchanged; for example, id 0 is stored as NULL and id 7 as 7. OR ABORT makes a conflicting
      // row fail the statement with an error instead of replacing the existing row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `recovery_results` (`id`,`scanId`,`uri`,`entryPath`,`displayName`,`mimeType`,`size`,`width`,`height`,`durationMs`,`modifiedAt`,`sourceType`,`evidence`,`sourceLabel`,`integrity`,`restoredUri`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecoveryResultEntity) {
        // Bound as given; the query text, not this line, turns an id of 0 into NULL.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.scanId)
        statement.bindText(3, entity.uri)
        val _tmpEntryPath: String? = entity.entryPath
        if (_tmpEntryPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpEntryPath)
        }
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.mimeType)
        statement.bindLong(7, entity.size)
        statement.bindLong(8, entity.width.toLong())
        statement.bindLong(9, entity.height.toLong())
        statement.bindLong(10, entity.durationMs)
        statement.bindLong(11, entity.modifiedAt)
        // The strings returned by __converters.rs, re and ig are what get stored in columns 12, 13
        // and 15. The readers pass that same text back through the matching member, so both
        // directions must agree.
        val _tmp: String = __converters.rs(entity.sourceType)
        statement.bindText(12, _tmp)
        val _tmp_1: String = __converters.re(entity.evidence)
        statement.bindText(13, _tmp_1)
        statement.bindText(14, entity.sourceLabel)
        val _tmp_2: String = __converters.ig(entity.integrity)
        statement.bindText(15, _tmp_2)
        // restoredUri is null until markRestored sets it; it is stored as NULL rather than as an
        // empty string.
        val _tmpRestoredUri: String? = entity.restoredUri
        if (_tmpRestoredUri == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpRestoredUri)
        }
      }
    }
  }

  /**
   * Passing isReadOnly false and inTransaction true makes the insert run on a writable connection
   * inside a transaction. Because the scan adapter uses OR REPLACE, a repeated id replaces the row
   * rather than throwing.
   */
  public override suspend fun insertScan(scan: RecoveryScanEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfRecoveryScanEntity.insert(_connection, scan)
  }

  /**
   * The whole list is inserted inside one transaction. If any row aborts, the exception leaves the
   * block, the transaction rolls back, and the rows inserted earlier in the list are not kept
   * either. An empty list inserts nothing.
   */
  public override suspend fun insertResults(entities: List<RecoveryResultEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecoveryResultEntity.insert(_connection, entities)
  }

  /**
   * Emits the full list of scans, newest startedAt first, and emits again after any write that
   * Room reports for recovery_scans.
   */
  public override fun scans(): Flow<List<RecoveryScanEntity>> {
    val _sql: String = "SELECT * FROM recovery_scans ORDER BY startedAt DESC"
    // The first argument false means the query runs without a transaction. The table array is the
    // only thing that triggers a re-query, so a change made only to recovery_results does not
    // cause a new emission here.
    return createFlow(__db, false, arrayOf("recovery_scans")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name because the query is SELECT *. A missing column throws
        // here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSources: Int = getColumnIndexOrThrow(_stmt, "sources")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfExamined: Int = getColumnIndexOrThrow(_stmt, "examined")
        val _columnIndexOfFound: Int = getColumnIndexOrThrow(_stmt, "found")
        val _columnIndexOfCancelled: Int = getColumnIndexOrThrow(_stmt, "cancelled")
        val _columnIndexOfErrors: Int = getColumnIndexOrThrow(_stmt, "errors")
        val _result: MutableList<RecoveryScanEntity> = mutableListOf()
        // step() advances one row and returns false once the rows run out, so an empty table ends
        // the loop at once.
        while (_stmt.step()) {
          val _item: RecoveryScanEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSources: String
          _tmpSources = _stmt.getText(_columnIndexOfSources)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpExamined: Int
          // The value is stored as a 64-bit integer, and toInt keeps only the low 32 bits; for
          // example, 4294967297 would read back as 1.
          _tmpExamined = _stmt.getLong(_columnIndexOfExamined).toInt()
          val _tmpFound: Int
          _tmpFound = _stmt.getLong(_columnIndexOfFound).toInt()
          val _tmpCancelled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCancelled).toInt()
          // Any nonzero stored value maps to true, not only 1; 0 maps to false.
          _tmpCancelled = _tmp != 0
          val _tmpErrors: String?
          if (_stmt.isNull(_columnIndexOfErrors)) {
            _tmpErrors = null
          } else {
            _tmpErrors = _stmt.getText(_columnIndexOfErrors)
          }
          _item =
              RecoveryScanEntity(_tmpId,_tmpSources,_tmpStartedAt,_tmpFinishedAt,_tmpExamined,_tmpFound,_tmpCancelled,_tmpErrors)
          _result.add(_item)
        }
        // An empty table yields an empty list, not null.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a row
        // conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * Fetches a single scan by id and returns null when no row matches.
   */
  public override suspend fun scan(id: String): RecoveryScanEntity? {
    val _sql: String = "SELECT * FROM recovery_scans WHERE id = ?"
    // isReadOnly true and inTransaction false: this is a single SELECT, so it runs without a
    // transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSources: Int = getColumnIndexOrThrow(_stmt, "sources")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfExamined: Int = getColumnIndexOrThrow(_stmt, "examined")
        val _columnIndexOfFound: Int = getColumnIndexOrThrow(_stmt, "found")
        val _columnIndexOfCancelled: Int = getColumnIndexOrThrow(_stmt, "cancelled")
        val _columnIndexOfErrors: Int = getColumnIndexOrThrow(_stmt, "errors")
        val _result: RecoveryScanEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSources: String
          _tmpSources = _stmt.getText(_columnIndexOfSources)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpExamined: Int
          _tmpExamined = _stmt.getLong(_columnIndexOfExamined).toInt()
          val _tmpFound: Int
          _tmpFound = _stmt.getLong(_columnIndexOfFound).toInt()
          val _tmpCancelled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCancelled).toInt()
          _tmpCancelled = _tmp != 0
          val _tmpErrors: String?
          if (_stmt.isNull(_columnIndexOfErrors)) {
            _tmpErrors = null
          } else {
            _tmpErrors = _stmt.getText(_columnIndexOfErrors)
          }
          _result =
              RecoveryScanEntity(_tmpId,_tmpSources,_tmpStartedAt,_tmpFinishedAt,_tmpExamined,_tmpFound,_tmpCancelled,_tmpErrors)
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
   * Emits the results of one scan, newest modifiedAt first. Rows with equal modifiedAt have no
   * defined order among themselves.
   */
  public override fun results(scanId: String): Flow<List<RecoveryResultEntity>> {
    val _sql: String = "SELECT * FROM recovery_results WHERE scanId = ? ORDER BY modifiedAt DESC"
    // Only recovery_results is observed. Any change to that table re-runs the query, including
    // changes for other scanIds; such a re-run can emit a list equal to the previous one.
    return createFlow(__db, false, arrayOf("recovery_results")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // scanId is bound as the only parameter; a scanId with no rows yields an empty list.
        _stmt.bindText(_argIndex, scanId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfEntryPath: Int = getColumnIndexOrThrow(_stmt, "entryPath")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modifiedAt")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfEvidence: Int = getColumnIndexOrThrow(_stmt, "evidence")
        val _columnIndexOfSourceLabel: Int = getColumnIndexOrThrow(_stmt, "sourceLabel")
        val _columnIndexOfIntegrity: Int = getColumnIndexOrThrow(_stmt, "integrity")
        val _columnIndexOfRestoredUri: Int = getColumnIndexOrThrow(_stmt, "restoredUri")
        val _result: MutableList<RecoveryResultEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecoveryResultEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpScanId: String
          _tmpScanId = _stmt.getText(_columnIndexOfScanId)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpEntryPath: String?
          if (_stmt.isNull(_columnIndexOfEntryPath)) {
            _tmpEntryPath = null
          } else {
            _tmpEntryPath = _stmt.getText(_columnIndexOfEntryPath)
          }
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpWidth: Int
          // width and height go through the same 32-bit truncation on read as the scan counters.
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpModifiedAt: Long
          _tmpModifiedAt = _stmt.getLong(_columnIndexOfModifiedAt)
          val _tmpSourceType: RecoverySourceType
          val _tmp: String
          // The stored text is handed to __converters.rs; the result must be the non-null
          // RecoverySourceType that the entity requires.
          _tmp = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __converters.rs(_tmp)
          val _tmpEvidence: RecoveryEvidence
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfEvidence)
          _tmpEvidence = __converters.re(_tmp_1)
          val _tmpSourceLabel: String
          _tmpSourceLabel = _stmt.getText(_columnIndexOfSourceLabel)
          val _tmpIntegrity: Integrity
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfIntegrity)
          _tmpIntegrity = __converters.ig(_tmp_2)
          val _tmpRestoredUri: String?
          if (_stmt.isNull(_columnIndexOfRestoredUri)) {
            _tmpRestoredUri = null
          } else {
            _tmpRestoredUri = _stmt.getText(_columnIndexOfRestoredUri)
          }
          _item =
              RecoveryResultEntity(_tmpId,_tmpScanId,_tmpUri,_tmpEntryPath,_tmpDisplayName,_tmpMimeType,_tmpSize,_tmpWidth,_tmpHeight,_tmpDurationMs,_tmpModifiedAt,_tmpSourceType,_tmpEvidence,_tmpSourceLabel,_tmpIntegrity,_tmpRestoredUri)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads result rows whose id is in the list. The SQL is built per call, because the number of
   * placeholders depends on the list size.
   */
  public override suspend fun resultsByIds(ids: List<Long>): List<RecoveryResultEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM recovery_results WHERE id IN (")
    val _inputSize: Int = ids.size
    // One "?" is appended per id, comma-separated, so three ids give "... id IN (?,?,?)". An empty
    // list gives "IN ()", which SQLite treats as matching nothing, so the call returns an empty
    // list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound in list order starting at index 1, matching the placeholders one to one.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfEntryPath: Int = getColumnIndexOrThrow(_stmt, "entryPath")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modifiedAt")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfEvidence: Int = getColumnIndexOrThrow(_stmt, "evidence")
        val _columnIndexOfSourceLabel: Int = getColumnIndexOrThrow(_stmt, "sourceLabel")
        val _columnIndexOfIntegrity: Int = getColumnIndexOrThrow(_stmt, "integrity")
        val _columnIndexOfRestoredUri: Int = getColumnIndexOrThrow(_stmt, "restoredUri")
        val _result: MutableList<RecoveryResultEntity> = mutableListOf()
        // The query has no ORDER BY, so rows are not guaranteed to come back in the order of ids.
        // A duplicated id still matches its row only once, and ids with no row are simply absent
        // from the result.
        while (_stmt.step()) {
          val _item_1: RecoveryResultEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpScanId: String
          _tmpScanId = _stmt.getText(_columnIndexOfScanId)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpEntryPath: String?
          if (_stmt.isNull(_columnIndexOfEntryPath)) {
            _tmpEntryPath = null
          } else {
            _tmpEntryPath = _stmt.getText(_columnIndexOfEntryPath)
          }
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpModifiedAt: Long
          _tmpModifiedAt = _stmt.getLong(_columnIndexOfModifiedAt)
          val _tmpSourceType: RecoverySourceType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __converters.rs(_tmp)
          val _tmpEvidence: RecoveryEvidence
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfEvidence)
          _tmpEvidence = __converters.re(_tmp_1)
          val _tmpSourceLabel: String
          _tmpSourceLabel = _stmt.getText(_columnIndexOfSourceLabel)
          val _tmpIntegrity: Integrity
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfIntegrity)
          _tmpIntegrity = __converters.ig(_tmp_2)
          val _tmpRestoredUri: String?
          if (_stmt.isNull(_columnIndexOfRestoredUri)) {
            _tmpRestoredUri = null
          } else {
            _tmpRestoredUri = _stmt.getText(_columnIndexOfRestoredUri)
          }
          _item_1 =
              RecoveryResultEntity(_tmpId,_tmpScanId,_tmpUri,_tmpEntryPath,_tmpDisplayName,_tmpMimeType,_tmpSize,_tmpWidth,_tmpHeight,_tmpDurationMs,_tmpModifiedAt,_tmpSourceType,_tmpEvidence,_tmpSourceLabel,_tmpIntegrity,_tmpRestoredUri)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one result row by its primary id; returns null when nothing matches.
   */
  public override suspend fun result(id: Long): RecoveryResultEntity? {
    val _sql: String = "SELECT * FROM recovery_results WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfEntryPath: Int = getColumnIndexOrThrow(_stmt, "entryPath")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modifiedAt")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfEvidence: Int = getColumnIndexOrThrow(_stmt, "evidence")
        val _columnIndexOfSourceLabel: Int = getColumnIndexOrThrow(_stmt, "sourceLabel")
        val _columnIndexOfIntegrity: Int = getColumnIndexOrThrow(_stmt, "integrity")
        val _columnIndexOfRestoredUri: Int = getColumnIndexOrThrow(_stmt, "restoredUri")
        val _result: RecoveryResultEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpScanId: String
          _tmpScanId = _stmt.getText(_columnIndexOfScanId)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpEntryPath: String?
          if (_stmt.isNull(_columnIndexOfEntryPath)) {
            _tmpEntryPath = null
          } else {
            _tmpEntryPath = _stmt.getText(_columnIndexOfEntryPath)
          }
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpModifiedAt: Long
          _tmpModifiedAt = _stmt.getLong(_columnIndexOfModifiedAt)
          val _tmpSourceType: RecoverySourceType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __converters.rs(_tmp)
          val _tmpEvidence: RecoveryEvidence
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfEvidence)
          _tmpEvidence = __converters.re(_tmp_1)
          val _tmpSourceLabel: String
          _tmpSourceLabel = _stmt.getText(_columnIndexOfSourceLabel)
          val _tmpIntegrity: Integrity
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfIntegrity)
          _tmpIntegrity = __converters.ig(_tmp_2)
          val _tmpRestoredUri: String?
          if (_stmt.isNull(_columnIndexOfRestoredUri)) {
            _tmpRestoredUri = null
          } else {
            _tmpRestoredUri = _stmt.getText(_columnIndexOfRestoredUri)
          }
          _result =
              RecoveryResultEntity(_tmpId,_tmpScanId,_tmpUri,_tmpEntryPath,_tmpDisplayName,_tmpMimeType,_tmpSize,_tmpWidth,_tmpHeight,_tmpDurationMs,_tmpModifiedAt,_tmpSourceType,_tmpEvidence,_tmpSourceLabel,_tmpIntegrity,_tmpRestoredUri)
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
   * Sets restoredUri on one result row inside a write transaction. An id that matches no row
   * changes nothing and raises no error.
   */
  public override suspend fun markRestored(
    id: Long,
    uri: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recovery_results SET restoredUri = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The uri goes to parameter 1 (SET restoredUri = ?) and the id to parameter 2 (WHERE id =
      // ?); swapping them would bind the uri text where the id is expected.
      _stmt.bindText(_argIndex, uri)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      // A single step() runs the UPDATE; there are no rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every result row that carries this scanId; if none exist, the statement succeeds and
   * removes nothing.
   */
  public override suspend fun deleteResults(scanId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM recovery_results WHERE scanId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scanId)
      // One step() executes the DELETE for all matching rows at once.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The statement names only recovery_scans; deleteResults is the method here that removes that
   * scan's rows from recovery_results.
   */
  public override suspend fun deleteScan(scanId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recovery_scans WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scanId)
      // A scanId that is not present deletes nothing and raises no error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Tells Room which converter classes this implementation needs supplied from outside.
   */
  public companion object {
    /**
     * Returns an empty list, because this class builds its own Converters in the field initializer
     * instead of receiving one.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
