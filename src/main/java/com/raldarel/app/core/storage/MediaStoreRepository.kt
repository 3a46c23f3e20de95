/*
 * Reads, writes and manages shared media for one Context through the platform media database and
 * document providers. It turns image, video and audio rows into MediaItem lists, writes new files
 * and maps a content URI to an editable media URI. It also builds the system consent requests and
 * deletes, renames and measures storage. Every path goes through resolver and the base URI from
 * collection(kind), and query and saveNew pick their branch by SDK level (Q is Android 10, R is
 * Android 11). Suspend functions move blocking work to Dispatchers.IO, while exists, storageInfo
 * and appFreeBytes run on the caller's thread.
 */
package com.raldarel.app.core.storage

import android.app.RecoverableSecurityException
import android.app.usage.StorageStatsManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Process
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.raldarel.app.core.common.FileNames
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Point d'accès à MediaStore et aux documents SAF.
 */
class MediaStoreRepository(private val context: Context) {

    /**
     * Read from context on every access rather than cached, so it always reflects the context's
     * current resolver.
     */
    private val resolver: ContentResolver
        get() = context.contentResolver

    /**
     * From Q the URI names the external volume explicitly, and before Q the fixed external URI is
     * used; query appends row ids to whichever base this returns.
     */
    fun collection(kind: MediaKind): Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        when (kind) {
            MediaKind.IMAGE -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            MediaKind.VIDEO -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            MediaKind.AUDIO -> MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        }
    } else {
        when (kind) {
            MediaKind.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaKind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            MediaKind.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }
    }

    /**
     * Requête paginée. `trashedOnly = true` ne lit que la corbeille (Android
     * 11+, via QUERY_ARG_MATCH_TRASHED) : c'est le chemin « méta corbeille ».
     * En dessous d'Android 11 il n'existe pas de corbeille visible : on renvoie
     * `emptyList()` explicitement, jamais un résultat silencieusement faux.
     *
     * Les index de colonnes sont lus avec `getColumnIndex` ; une colonne
     * absente (-1) donne 0 ou null.
     */
    suspend fun query(kind: MediaKind, trashedOnly: Boolean = false, limit: Int = 0): List<MediaItem> = withContext(Dispatchers.IO) {
        // The projection depends on SDK and kind. From Q every extra column is requested; below Q
        // audio gets only DURATION, while images and videos get bucket and date taken, and videos
        // also get DURATION. From R the favourite, trash and expiry columns are added.
        val cols = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.DATE_ADDED)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            add(MediaStore.MediaColumns.WIDTH)
            add(MediaStore.MediaColumns.HEIGHT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.MediaColumns.DURATION)
                add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                add(MediaStore.MediaColumns.RELATIVE_PATH)
                add(MediaStore.MediaColumns.DATE_TAKEN)
                add(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)
            } else if (kind == MediaKind.AUDIO) {
                add(MediaStore.MediaColumns.DURATION)
            } else {
                add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                add(MediaStore.MediaColumns.DATE_TAKEN)
                if (kind == MediaKind.VIDEO) add(MediaStore.MediaColumns.DURATION)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                add(MediaStore.MediaColumns.IS_FAVORITE)
                add(MediaStore.MediaColumns.IS_TRASHED)
                add(MediaStore.MediaColumns.DATE_EXPIRES)
            }
        }.toTypedArray()

        val out = ArrayList<MediaItem>()
        val uri = collection(kind)
        // On R and later one Bundle query sorts newest-added first and either keeps only trashed
        // rows or excludes them. It sets a row limit only when limit is positive, so the default 0
        // means no limit.
        val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val args = Bundle().apply {
                putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.MediaColumns.DATE_ADDED))
                putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                putInt(
                    MediaStore.QUERY_ARG_MATCH_TRASHED,
                    if (trashedOnly) MediaStore.MATCH_ONLY else MediaStore.MATCH_EXCLUDE,
                )
                if (limit > 0) putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
            }
            resolver.query(uri, cols, args, null)
        } else {
            // Below R a trash-only request returns before touching the resolver, and limit is
            // ignored on this branch.
            if (trashedOnly) return@withContext emptyList()
            resolver.query(uri, cols, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC")
        }
        // A null cursor leaves out empty. The cursor is closed by use, and each column index is
        // looked up once before the row loop.
        cursor?.use { c ->
            val idC = c.getColumnIndex(MediaStore.MediaColumns._ID)
            val nameC = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeC = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
            val sizeC = c.getColumnIndex(MediaStore.MediaColumns.SIZE)
            val dateC = c.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
            val modC = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
            val wC = c.getColumnIndex(MediaStore.MediaColumns.WIDTH)
            val hC = c.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
            val durC = c.getColumnIndex(MediaStore.MediaColumns.DURATION)
            val buckC = c.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            // Columns that the running SDK lacks are forced to index -1, so the helpers below read
            // them as 0 or null instead of calling getColumnIndex.
            val relC = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) else -1
            val takenC = c.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
            // An absent column (-1) or a SQL NULL gives 0L. As a result, missing flags compare
            // false against 1L, and missing width, height or duration become 0.
            fun Cursor.longOrZero(i: Int) = if (i >= 0 && !isNull(i)) getLong(i) else 0L
            fun Cursor.stringOrNull(i: Int) = if (i >= 0 && !isNull(i)) getString(i) else null
            val favC = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) c.getColumnIndex(MediaStore.MediaColumns.IS_FAVORITE) else -1
            val trashC = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) c.getColumnIndex(MediaStore.MediaColumns.IS_TRASHED) else -1
            val expC = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) c.getColumnIndex(MediaStore.MediaColumns.DATE_EXPIRES) else -1
            val ownerC = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) c.getColumnIndex(MediaStore.MediaColumns.OWNER_PACKAGE_NAME) else -1
            while (c.moveToNext()) {
                val id = c.getLong(idC)
                // DATE_ADDED, DATE_MODIFIED and DATE_EXPIRES are seconds and are multiplied by
                // 1000, while DATE_TAKEN is kept as read. For example, DATE_ADDED 5 becomes
                // dateAddedMs 5000. A null name for id 42 becomes "media_42", and a null MIME type
                // becomes application/octet-stream.
                out.add(
                    MediaItem(
                        id = id,
                        uri = ContentUris.withAppendedId(uri, id),
                        name = c.stringOrNull(nameC) ?: "media_$id",
                        mime = c.stringOrNull(mimeC) ?: "application/octet-stream",
                        size = c.longOrZero(sizeC),
                        dateAddedMs = c.longOrZero(dateC) * 1000,
                        dateModifiedMs = c.longOrZero(modC) * 1000,
                        dateTakenMs = c.longOrZero(takenC),
                        width = c.longOrZero(wC).toInt(),
                        height = c.longOrZero(hC).toInt(),
                        durationMs = c.longOrZero(durC),
                        bucket = c.stringOrNull(buckC),
                        relativePath = c.stringOrNull(relC),
                        favorite = c.longOrZero(favC) == 1L,
                        kind = kind,
                        trashed = c.longOrZero(trashC) == 1L,
                        expiresAtMs = c.longOrZero(expC) * 1000,
                        ownerPackage = c.stringOrNull(ownerC),
                    ),
                )
            }
        }
        out
    }

    /**
     * Runs two separate queries and concatenates them with all images first, then all videos. Each
     * part is newest-first, but the combined list is not sorted as a whole, and audio is left out.
     */
    suspend fun queryAll(): List<MediaItem> = query(MediaKind.IMAGE) + query(MediaKind.VIDEO)

    // --- écriture ----

    /** Écrit un nouveau média via MediaStore (ou dans le dossier public avant Android 10). */
    suspend fun saveNew(
        displayName: String,
        mime: String,
        sub: String? = null,
        toDownloads: Boolean = false,
        writer: (OutputStream) -> Unit,
    ): Uri = withContext(Dispatchers.IO) {
        // The sanitized name is used for both branches: as DISPLAY_NAME on Q+ and as the base for
        // conflict resolution below Q.
        val name = FileNames.sanitize(displayName)
        val collectionUri: Uri
        val root: String
        // The fallback collection is Downloads on Q and later, and the generic Files collection
        // before that.
        val downloads = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Files.getContentUri("external")
        }
        when {
            toDownloads -> { collectionUri = downloads; root = Environment.DIRECTORY_DOWNLOADS }
            mime.startsWith("image/") -> { collectionUri = collection(MediaKind.IMAGE); root = Environment.DIRECTORY_PICTURES }
            mime.startsWith("video/") -> { collectionUri = collection(MediaKind.VIDEO); root = Environment.DIRECTORY_MOVIES }
            mime.startsWith("audio/") -> { collectionUri = collection(MediaKind.AUDIO); root = Environment.DIRECTORY_MUSIC }
            else -> { collectionUri = downloads; root = Environment.DIRECTORY_DOWNLOADS }
        }
        // Null parts are dropped, so root Pictures with sub "Trips" gives
        // "Pictures/RaldaRel/Trips", and a null sub gives "Pictures/RaldaRel".
        val rel = listOfNotNull(root, "RaldaRel", sub).joinToString("/")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, rel)
                // The row is inserted as pending and switched to 0 only after writer has finished
                // without throwing.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val itemUri = resolver.insert(collectionUri, values) ?: throw IOException("MediaStore insert failed")
            try {
                // writer gets the stream, which use closes afterwards, and a null stream is turned
                // into an IOException so the cleanup below runs.
                resolver.openOutputStream(itemUri, "w")?.use(writer) ?: throw IOException("cannot open output")
                resolver.update(itemUri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } catch (e: Exception) {
                // Any failure removes the half-created row, ignores errors from that delete and
                // rethrows the original exception to the caller.
                runCatching { resolver.delete(itemUri, null, null) }
                throw e
            }
            return@withContext itemUri
        }

        // Below Q the file is written directly under the public directory for root, inside
        // RaldaRel and the optional sub folder, and mkdirs creates any missing parents.
        val dirFile = File(Environment.getExternalStoragePublicDirectory(root), listOfNotNull("RaldaRel", sub).joinToString("/"))
        dirFile.mkdirs()
        // The lambda reports whether a candidate name already exists in dirFile, which is what
        // FileNames.resolveConflict is given to choose the final name.
        val target = File(dirFile, FileNames.resolveConflict(name) { File(dirFile, it).exists() })
        // This check runs before any byte is written, so a target outside dirFile throws without
        // creating a file.
        if (!FileNames.isInside(dirFile, target)) throw SecurityException("path escape")
        try {
            FileOutputStream(target).use(writer)
        } catch (e: Exception) {
            // A partly written file is deleted before the exception is rethrown.
            target.delete()
            throw e
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, target.absolutePath)
            put(MediaStore.MediaColumns.DISPLAY_NAME, target.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
        }
        val itemUri = resolver.insert(collectionUri, values)
        if (itemUri == null) MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(mime), null)
        itemUri ?: Uri.fromFile(target)
    }

    /**
     * Renvoie une URI MediaStore canonique (image ou vidéo) par laquelle
     * l'original peut être modifié, ou null si la source n'en a pas.
     * S'applique aussi bien à un média MediaStore qu'à un document SAF.
     */
    suspend fun movableOriginal(uri: Uri): Uri? = withContext(Dispatchers.IO) {
        // A URI that is already a media image/video URI, or a file-row URI that can be rewritten
        // to one, is returned without further checks.
        canonical(uri)?.let { return@withContext it }
        // Only these two document authorities are mapped; any other non-canonical URI gives null.
        val unknownProvider = uri.authority !in listOf("com.android.providers.media.documents", "com.android.externalstorage.documents")
        if (unknownProvider) return@withContext null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later the document is translated to its media URI, and that result must
            // also pass canonical. Any exception is turned into null.
            runCatching { MediaStore.getMediaUri(context, uri) }.getOrNull()?.let { canonical(it) }
        } else {
            // Below Q the document URI itself is returned, and only when this process holds write
            // permission on it.
            if (DocumentsContract.isDocumentUri(context, uri) &&
                context.checkUriPermission(uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
            ) uri else null
        }
    }

    private fun canonical(u: Uri): Uri? {
        if (u.scheme != ContentResolver.SCHEME_CONTENT || u.authority != MediaStore.AUTHORITY) return null
        if (u.lastPathSegment?.toLongOrNull() == null) return null
        val seg = u.pathSegments
        val shaped = (seg.size == 4 && seg[1] in listOf("images", "video") && seg[2] == "media") ||
            (seg.size == 3 && seg[1] == "file")
        if (!shaped) return null
        // A getType exception or a null type rejects the URI.
        val mime = runCatching { resolver.getType(u) }.getOrNull() ?: return null
        val type = when {
            mime.startsWith("image/") -> "images"
            mime.startsWith("video/") -> "video"
            else -> return null
        }
        // Une URI générique « file » est réécrite vers la collection typée.
        return if (seg.size == 3) u.buildUpon()
            .path("/" + seg[0] + "/" + type + "/media/" + u.lastPathSegment)
            .build()
        else u
    }

    // --- actions système : on construit, l'UI lance -------

    fun trashRequest(uris: List<Uri>, trash: Boolean): IntentSender? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uris.isNotEmpty())
            /**
             * The request builders return null below R or for an empty list. Otherwise they return
             * a sender that the UI must launch, and its result is not observed here.
             */
            MediaStore.createTrashRequest(resolver, uris, trash).intentSender else null

    fun deleteRequest(uris: List<Uri>): IntentSender? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uris.isNotEmpty())
            MediaStore.createDeleteRequest(resolver, uris).intentSender else null

    fun favoriteRequest(uris: List<Uri>, favorite: Boolean): IntentSender? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uris.isNotEmpty())
            MediaStore.createFavoriteRequest(resolver, uris, favorite).intentSender else null

    /** Demande l'écriture d'un média appartenant à un autre package. */
    fun writeRequest(uris: List<Uri>): IntentSender? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uris.isNotEmpty())
            MediaStore.createWriteRequest(resolver, uris).intentSender else null

    /**
     * Done carries the number of items removed; NeedsConsent carries a sender the UI must launch
     * before the deletion can happen.
     */
    sealed interface DeleteOutcome {
        data class Done(val deleted: Int) : DeleteOutcome
        data class NeedsConsent(val sender: IntentSender) : DeleteOutcome
    }

    /** Suppression directe ; sur Android 10 une RecoverableSecurityException devient une demande de consentement. */
    suspend fun deleteLegacy(uris: List<Uri>): DeleteOutcome = withContext(Dispatchers.IO) {
        // Counts deletions one URI at a time. Documents from the two known providers are removed
        // through DocumentsContract and count as 1 or 0, and any other URI adds the row count from
        // resolver.delete.
        var n = 0
        for (u in uris) try {
            n += when {
                DocumentsContract.isDocumentUri(context, u) &&
                        u.authority in listOf(
                            "com.android.providers.media.documents",
                            "com.android.externalstorage.documents",
                        ) -> if (DocumentsContract.deleteDocument(resolver, u)) 1 else 0
                else -> resolver.delete(u, null, null)
            }
        } catch (e: SecurityException) {
            // Only on Android 10 exactly does a RecoverableSecurityException stop the loop and
            // return a consent request. Items deleted before it are not reported, and any other
            // exception propagates.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && e is RecoverableSecurityException)
                return@withContext DeleteOutcome.NeedsConsent(e.userAction.actionIntent.intentSender)
            throw e
        }
        DeleteOutcome.Done(n)
    }

    suspend fun rename(uri: Uri, newName: String): Boolean = withContext(Dispatchers.IO) {
        // Returns false when the update throws or changes no row, so a missing URI and a refused
        // write look the same.
        val clean = FileNames.sanitize(newName)
        runCatching {
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, clean) }, null, null) > 0
        }.getOrDefault(false)
    }

    /** Re-requête réelle : la source de vérité, pas le dernier snapshot lu. */
    fun exists(uri: Uri): Boolean = runCatching {
        // Opens the content for reading instead of checking a stored row, and returns false if
        // that fails or yields no descriptor.
        resolver.openAssetFileDescriptor(uri, "r")?.use { true } ?: false
    }.getOrDefault(false)

    // --- info stockage / espace -------------------------

    fun storageInfo(): StorageInfo = runCatching {
        // Asks the storage stats service for the default volume, and any failure there, including
        // a null service, falls back to StatFs on the data directory.
        val ssm = context.getSystemService(StorageStatsManager::class.java)!!
        StorageInfo(
            ssm.getTotalBytes(StorageManager.UUID_DEFAULT),
            ssm.getFreeBytes(StorageManager.UUID_DEFAULT),
        )
    }.getOrElse {
        val st = StatFs(Environment.getDataDirectory().path)
        StorageInfo(st.totalBytes, st.availableBytes)
    }

    /**
     * If dir cannot be read, Long.MAX_VALUE is returned, so the failure never looks like a full
     * disk to callers.
     */
    fun appFreeBytes(dir: File): Long = runCatching { StatFs(dir.path).availableBytes }.getOrDefault(Long.MAX_VALUE)
}
