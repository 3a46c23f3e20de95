package com.raldarel.app.library

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/**
 * Test stand-in for the platform media provider (Robolectric has none): one SQLite table of
 * images, videos and audio with their bytes in files, the trash match of Bundle queries, and the
 * trash consent request. [approve] plays the system's part once the user accepts the request.
 */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File
    private var requested: List<Uri> = emptyList()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _display_name TEXT, mime_type TEXT, " +
                "_size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER, " +
                "duration INTEGER, bucket_display_name TEXT, relative_path TEXT, owner_package_name TEXT, " +
                "is_favorite INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, date_expires INTEGER, is_pending INTEGER DEFAULT 0)",
        )
        dir = File(context!!.cacheDir, "fake-media").apply { mkdirs() }
        return true
    }

    private fun kind(uri: Uri) = uri.pathSegments[1]
    private fun id(uri: Uri) = uri.lastPathSegment!!.toLongOrNull()

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val trashed = when (queryArgs?.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_EXCLUDE)) {
            MediaStore.MATCH_ONLY -> " AND is_trashed = 1"
            MediaStore.MATCH_INCLUDE -> ""
            else -> " AND is_trashed = 0"
        }
        val where = id(uri)?.let { "_id = $it" } ?: "kind = '${kind(uri)}'$trashed"
        return db.query("files", projection, where, null, null, null, "date_added DESC")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        query(uri, projection, null as Bundle?, null)

    override fun getType(uri: Uri): String? =
        db.rawQuery("SELECT mime_type FROM files WHERE _id = ?", arrayOf(id(uri).toString())).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values).apply { put("kind", kind(uri)) }
        return ContentUris.withAppendedId(uri, db.insert("files", null, v))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update("files", values, "_id = ?", arrayOf(id(uri).toString()))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        File(dir, id(uri).toString()).delete()
        return db.delete("files", "_id = ?", arrayOf(id(uri).toString()))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, id(uri).toString()), ParcelFileDescriptor.parseMode(mode))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        @Suppress("DEPRECATION")
        val clip = extras!!.getParcelable<ClipData>("clip_data")!!
        requested = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        val pi = PendingIntent.getActivity(context, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", pi) }
    }

    /** What the system does when the user accepts the last trash request. */
    fun approve() = requested.forEach { update(it, ContentValues().apply { put("is_trashed", 1) }, null, null) }

    /** Adds one file of [kind] ("images", "video" or "audio") with [bytes]; dates in seconds. */
    fun add(kind: String, name: String, mime: String, bytes: ByteArray, added: Long, width: Int = 0, height: Int = 0, bucket: String = "Camera"): Uri {
        val uri = insert(
            Uri.parse("content://media/external/$kind/media"),
            ContentValues().apply {
                put("_display_name", name); put("mime_type", mime); put("_size", bytes.size.toLong())
                put("date_added", added); put("date_modified", added); put("datetaken", added * 1000)
                put("width", width); put("height", height); put("bucket_display_name", bucket)
            },
        )
        File(dir, uri.lastPathSegment!!).writeBytes(bytes)
        return uri
    }

    companion object {
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
