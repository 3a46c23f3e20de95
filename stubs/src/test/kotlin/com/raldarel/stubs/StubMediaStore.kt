// Stand-in for the device's media store (the provider behind MediaStore, authority "media"):
// Robolectric's own keeps one table for every collection, reads sizes as 0, ignores the trash query
// argument and has no call(), so consent requests can't start. This one keeps the rows of each
// collection (images, video, audio, downloads; "file" lists them all) in SQLite and their bytes in
// files, sizes the rows from those files, trashes and matches trashed rows, and answers the
// delete/trash requests of MediaStore.create*Request with a consent that [accept] plays.
package com.raldarel.stubs

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.IntentSender
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender

class StubMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File
    private var requests = 0

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, _display_name TEXT, mime_type TEXT, " +
                "_size INTEGER, date_added INTEGER DEFAULT (strftime('%s', 'now')), date_modified INTEGER DEFAULT (strftime('%s', 'now')), " +
                "datetaken INTEGER, width INTEGER, height INTEGER, duration INTEGER, bucket_display_name TEXT, relative_path TEXT, " +
                "owner_package_name TEXT, is_favorite INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, date_expires INTEGER, " +
                "is_pending INTEGER DEFAULT 0)",
        )
        dir = File(context!!.cacheDir, "media-store").apply { mkdirs() }
        return true
    }

    private fun collection(uri: Uri) = uri.pathSegments[1]
    private fun id(uri: Uri) = uri.lastPathSegment!!.toLongOrNull()
    private fun file(id: Long) = File(dir, id.toString())

    /** The rows of the uri's collection ("file" holds every row), or its one row, and [more]. */
    private fun where(uri: Uri, more: String? = null) =
        listOfNotNull("collection = ?".takeIf { collection(uri) != "file" }, id(uri)?.let { "_id = ?" }, more).joinToString(" AND ")
    private fun args(uri: Uri) = listOfNotNull(collection(uri).takeIf { it != "file" }, id(uri)?.toString()).toTypedArray()

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        // A row's size is its file's, as the device's scanner records it after each write.
        db.rawQuery("SELECT _id FROM files", null).use { c ->
            while (c.moveToNext()) db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", arrayOf<Any>(file(c.getLong(0)).length(), c.getLong(0)))
        }
        val trashed = when (queryArgs?.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_EXCLUDE) ?: MediaStore.MATCH_EXCLUDE) {
            MediaStore.MATCH_ONLY -> "is_trashed = 1"
            MediaStore.MATCH_INCLUDE -> null
            else -> "is_trashed = 0"
        }
        val sort = queryArgs?.takeIf { it.containsKey(ContentResolver.QUERY_ARG_SORT_COLUMNS) }?.let { ContentResolver.createSqlSortClause(it) }
        return db.query("files", projection, where(uri, trashed), args(uri), null, null, sort)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        query(uri, projection, null as Bundle?, null)

    override fun getType(uri: Uri): String? =
        db.query("files", arrayOf("mime_type"), where(uri), args(uri), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values).apply {
            put("collection", collection(uri))
            put("owner_package_name", context!!.packageName)
            // The album is the folder the file is in.
            getAsString(MediaStore.MediaColumns.RELATIVE_PATH)?.let { put("bucket_display_name", it.trimEnd('/').substringAfterLast('/')) }
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, v))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val v = ContentValues(values)
        // Trashed items expire after 30 days; restored ones no longer do.
        v.getAsInteger(MediaStore.MediaColumns.IS_TRASHED)?.let {
            if (it == 1) v.put("date_expires", System.currentTimeMillis() / 1000 + 30 * 86_400) else v.putNull("date_expires")
        }
        return db.update("files", v, where(uri), args(uri))
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        id(uri)?.let { file(it).delete() }
        return db.delete("files", where(uri), args(uri))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(id(uri)!!), ParcelFileDescriptor.parseMode(mode))

    /** A consent request (delete, trash, ...): the pending intent of its consent screen carries it. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val screen = PendingIntent.getActivity(context, ++requests, Intent(method).putExtras(extras!!), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT, screen) }
    }

    companion object {
        fun install() {
            Robolectric.setupContentProvider(StubMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /** The user allows the request behind [sender]: a delete request deletes, the others apply their values. */
        fun accept(sender: IntentSender) {
            val request = shadowOf((sender as RoboIntentSender).pendingIntent).savedIntent
            val clip = request.getParcelableExtra(MediaStore.EXTRA_CLIP_DATA, ClipData::class.java)!!
            val values = request.getParcelableExtra(MediaStore.EXTRA_CONTENT_VALUES, ContentValues::class.java)
            val resolver = RuntimeEnvironment.getApplication().contentResolver
            for (i in 0 until clip.itemCount) {
                val uri = clip.getItemAt(i).uri
                if (request.action == MediaStore.CREATE_DELETE_REQUEST_CALL) resolver.delete(uri, null, null)
                else values?.let { resolver.update(uri, it, null, null) }
            }
        }
    }
}
