/*
 * Keeps media encrypted on the device. Import hashes each file while ChunkedAead encrypts it under
 * the session key, checks it by decrypting it back, then writes a Room row whose JSON metadata is
 * sealed with Aead and bound to the row id. Every use of the key goes through withKey, which
 * fetches it from the session, reports a locked vault as VaultLockedException and zeroes the array
 * afterwards. Reads open a ChunkedAead.RandomAccess on the blob; plainStream turns it into a
 * stream for image decoding, share copies, exports, backups and digest checks. A restore stages
 * items, prepares RestoreJournal and commits, and rolls back on any throwable; cleanupOnStart
 * recovers a journal left behind.
 */
package com.raldarel.app.feature.vault.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.raldarel.app.core.database.AppDatabase
import com.raldarel.app.core.database.BackupRecordEntity
import com.raldarel.app.core.database.OperationEntity
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.database.VaultAlbumEntity
import com.raldarel.app.core.database.VaultDao
import com.raldarel.app.core.database.VaultItemEntity
import com.raldarel.app.core.media.MediaProbe
import com.raldarel.app.core.security.Aead
import com.raldarel.app.core.security.BackupItemMeta
import com.raldarel.app.core.security.BackupReader
import com.raldarel.app.core.security.BackupWriter
import com.raldarel.app.core.security.ChunkedAead
import com.raldarel.app.core.security.EncryptingOutputStream
import com.raldarel.app.core.storage.MediaStoreRepository
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The encrypted vault store: item blobs in `filesDir/vault/blobs` (ChunkedAead under the session
 * key), metadata and album names sealed in Room, restores staged in `vault/staging` behind the
 * [RestoreJournal], decrypted share copies in `cacheDir/share`.
 */
class VaultRepository(
    private val context: Context,
    internal val db: AppDatabase,
    internal val session: VaultSession,
    private val media: MediaStoreRepository,
) {
    /**
     * The DAO is also exposed to helpers in this package.
     */
    internal val dao: VaultDao = db.vault()
    private val root = File(context.filesDir, "vault")
    private val blobs = File(root, "blobs")
    private val thumbs = File(root, "thumbs")
    private val staging = File(root, "staging")
    private val shares = File(context.cacheDir, "share")
    /**
     * The journal lives under the vault root, so it stays through restarts until cleanupOnStart
     * handles it.
     */
    internal val restoreJournal = RestoreJournal(root)
    /**
     * One ChunkedAead instance serves every encrypt, decrypt and RandomAccess call.
     */
    private val aead = ChunkedAead()
    /**
     * Unknown keys are ignored, so stored JSON with fields this VaultItemMeta lacks still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Live items, decoded with the session key; empty while locked. */
    val items: Flow<List<VaultItem>> =
        session.unlocked.transformLatest { ItemsFromTransform(dao.items(), this@VaultRepository).emitFromSource(this, it) }

    /** Items in the vault's trash; empty while locked. */
    val deleted: Flow<List<VaultItem>> =
        session.unlocked.transformLatest { ItemsFromTransform(dao.deleted(), this@VaultRepository).emitFromSource(this, it) }

    /**
     * flatMapLatest drops the previous DAO subscription whenever the lock state changes. While
     * locked, the list is empty.
     */
    val albums: Flow<List<VaultAlbum>> = session.unlocked.flatMapLatest { open ->
        if (!open) flowOf(emptyList()) else dao.albums().map { rows ->
            // A lock racing this read gives an empty list, like the item flows.
            runCatching { withKey { k -> rows.mapNotNull { decodeAlbum(it, k) } } }.getOrDefault(emptyList())
        }
    }

    /**
     * The function is inline, so the block can call suspend functions when the caller is
     * suspending. createAlbum and importOne rely on this.
     */
    private inline fun <T> withKey(block: (ByteArray) -> T): T {
        val key = try {
            session.key()
        } catch (e: IllegalStateException) {
            // An IllegalStateException from session.key() is reported as VaultLockedException,
            // which importOne maps to ImportError.LOCKED.
            throw VaultLockedException()
        }
        try {
            return block(key)
        } finally {
            // The array is zeroed even when the block throws. The block must therefore not keep
            // the key after it returns.
            key.fill(0)
        }
    }

    /**
     * The AAD ties each ciphertext to its kind and row id. For example, id "abc" gives
     * "vault-meta:abc", so sealed meta copied to another row, or opened as an album name, fails to
     * open.
     */
    private fun metaAad(id: String) = "vault-meta:$id".toByteArray()
    private fun albumAad(id: String) = "vault-album:$id".toByteArray()

    private fun sealMeta(id: String, meta: VaultItemMeta, key: ByteArray): ByteArray =
        Aead.seal(key, json.encodeToString(VaultItemMeta.serializer(), meta).toByteArray(), metaAad(id))

    /**
     * Any failure returns null: wrong key, altered bytes or bad JSON. Callers use mapNotNull, so
     * such rows just drop out of lists.
     */
    fun decodeItem(entity: VaultItemEntity, key: ByteArray): VaultItem? = runCatching {
        val meta = json.decodeFromString(VaultItemMeta.serializer(), Aead.open(key, entity.encMeta, metaAad(entity.id)).decodeToString())
        VaultItem(entity.id, entity.albumId, meta, entity.isVideo, entity.favorite, entity.importedAt, entity.deletedAt)
    }.getOrNull()

    private fun decodeAlbum(entity: VaultAlbumEntity, key: ByteArray): VaultAlbum? = runCatching {
        VaultAlbum(entity.id, Aead.open(key, entity.encName, albumAad(entity.id)).decodeToString(), entity.createdAt)
    }.getOrNull()

    /**
     * Rows store only the blob's file name. The folder is always blobs.
     */
    private fun blobOf(e: VaultItemEntity) = File(blobs, e.blobFile)

    // --- Import ------------------------------------------------------------------------------

    suspend fun import_(uris: List<Uri>, albumId: String?, onProgress: (done: Int, total: Int) -> Unit): ImportReport =
        withContext(Dispatchers.IO) {
            // One pass over the uris. Each success or ImportFailed is recorded and the loop moves
            // on.
            val imported = mutableListOf<Pair<Uri, String>>()
            val failed = mutableListOf<Pair<Uri, ImportError>>()
            var bytes = 0L
            // The blob folder must exist before the first FileOutputStream.
            blobs.mkdirs()
            uris.forEachIndexed { i, uri ->
                coroutineContext.ensureActive()
                // Only ImportFailed is caught here. Any other exception stops the rest of the
                // batch, and no history entry is written.
                try {
                    val (id, size) = importOne(uri, albumId)
                    imported += uri to id
                    bytes += size
                } catch (e: ImportFailed) {
                    failed += uri to e.error
                }
                // Progress counts every uri, whether it succeeded or failed.
                onProgress(i + 1, uris.size)
            }
            // A history row is written only if at least one file got in. It is marked sensitive
            // and has an empty title.
            if (imported.isNotEmpty()) {
                db.operations().insert(
                    OperationEntity(
                        type = OperationType.VAULT_IMPORT, title = "", successCount = imported.size,
                        failureCount = failed.size, bytes = bytes, sensitive = true, timestamp = System.currentTimeMillis(),
                    ),
                )
            }
            ImportReport(imported, failed, bytes)
        }

    /**
     * Carries the error code for one file, which import_ stores next to its uri.
     */
    private class ImportFailed(val error: ImportError) : Exception()

    /** Encrypts one file into the vault: the new item's id and size, or [ImportFailed]. */
    private suspend fun importOne(uri: Uri, albumId: String?): Pair<String, Long> {
        val resolver = context.contentResolver
        /**
         * A lock is checked first, so nothing is opened while the vault is locked.
         */
        if (!session.isUnlocked) throw ImportFailed(ImportError.LOCKED)
        /**
         * inJustDecodeBounds reads only the header. For non-images, outMimeType stays null and the
         * size fields stay negative.
         */
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // One read of the header: a file that can't be opened is unreadable, whatever its type.
        val opened = try {
            // A null stream counts as unreadable. A video that BitmapFactory can't decode still
            // counts as opened.
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); true } ?: false
        } catch (e: Exception) {
            false
        }
        if (!opened) throw ImportFailed(ImportError.UNREADABLE)
        /**
         * The resolver's type comes first, then the decoded image type. If neither is known, the
         * file is unsupported.
         */
        val mime = resolver.getType(uri) ?: bounds.outMimeType ?: throw ImportFailed(ImportError.UNSUPPORTED)
        if (!mime.startsWith("image/") && !mime.startsWith("video/")) throw ImportFailed(ImportError.UNSUPPORTED)
        val id = UUID.randomUUID().toString()
        val blob = File(blobs, "$id.enc")
        try {
            val md = MessageDigest.getInstance("SHA-256")
            // A second, fresh stream is opened, because the header read already consumed the
            // first.
            val input = resolver.openInputStream(uri) ?: throw ImportFailed(ImportError.UNREADABLE)
            // DigestInputStream hashes the plaintext while encrypt reads it. The count encrypt
            // returns becomes the item's size.
            val size = withKey { key ->
                DigestInputStream(input, md).use { src -> FileOutputStream(blob).use { aead.encrypt(src, it, key) } }
            }
            val sha = md.digest().toHex()
            // The blob is read back once: what is stored must decrypt to what was read.
            val check = MessageDigest.getInstance("SHA-256")
            // The whole blob is decrypted into DigestOutputStreamOf, so the check needs no
            // plaintext copy on disk.
            withKey { key -> FileInputStream(blob).use { aead.decrypt(it, DigestOutputStreamOf(check), key) } }
            if (check.digest().toHex() != sha) throw ImportFailed(ImportError.VERIFY_FAILED)
            val name = MediaProbe.displayName(resolver, uri) ?: id
            val meta = VaultItemMeta(
                name, mime, size, sha,
                width = bounds.outWidth.coerceAtLeast(0), height = bounds.outHeight.coerceAtLeast(0),
            )
            // A new item has no thumbnail and isn't a favorite. isVideo comes from the mime type.
            val row = withKey { key ->
                VaultItemEntity(id, albumId, sealMeta(id, meta, key), blob.name, null, mime.startsWith("video/"), false, System.currentTimeMillis())
            }
            // Once written the row must keep its blob, so a cancel can't cut in between.
            withContext(NonCancellable) { dao.upsertItem(row) }
            return id to size
        } catch (e: Exception) {
            // Any failure, including cancellation, removes the partial blob before the exception
            // is mapped.
            blob.delete()
            // A message containing ENOSPC means NO_SPACE. Other IO and security errors mean
            // UNREADABLE. Unknown exceptions are rethrown as they are, which ends import_.
            throw when (e) {
                is CancellationException, is ImportFailed -> e
                is VaultLockedException -> ImportFailed(ImportError.LOCKED)
                is IOException -> ImportFailed(if (e.message?.contains("ENOSPC") == true) ImportError.NO_SPACE else ImportError.UNREADABLE)
                is SecurityException -> ImportFailed(ImportError.UNREADABLE)
                else -> e
            }
        }
    }

    /**
     * A sink that only feeds a MessageDigest. It hashes decrypted or copied bytes without keeping
     * them.
     */
    private class DigestOutputStreamOf(private val md: MessageDigest) : OutputStream() {
        override fun write(b: Int) = md.update(b.toByte())
        override fun write(b: ByteArray, off: Int, len: Int) = md.update(b, off, len)
    }

    // --- Item changes ------------------------------------------------------------------------

    suspend fun trash(ids: List<String>) = dao.setDeleted(ids, System.currentTimeMillis())

    /**
     * Setting the deletion time to null takes items out of the trash.
     */
    suspend fun untrash(ids: List<String>) = dao.setDeleted(ids, null)

    suspend fun setFavorite(ids: List<String>, favorite: Boolean) = dao.setFavorite(ids, favorite)

    suspend fun move(ids: List<String>, albumId: String?) = dao.move(ids, albumId)

    /** Hard delete: rows and their files. */
    suspend fun purge(ids: List<String>) = withContext(Dispatchers.IO) {
        // Rows are read before they are purged, so their file names are still known afterwards.
        val rows = dao.items(ids)
        dao.purge(ids)
        // Files are removed after the rows. A failed File.delete is ignored.
        rows.forEach { e ->
            blobOf(e).delete()
            e.thumbFile?.let { File(thumbs, it).delete() }
        }
    }

    suspend fun createAlbum(name: String): String {
        val id = UUID.randomUUID().toString()
        // The name is sealed under the album AAD for this new id, then stored.
        withKey { key -> dao.upsertAlbum(VaultAlbumEntity(id, Aead.seal(key, name.toByteArray(), albumAad(id)), System.currentTimeMillis())) }
        return id
    }

    // --- Reading ------------------------------------------------------------------------------

    suspend fun openRandomAccess(itemId: String): ChunkedAead.RandomAccess = withContext(Dispatchers.IO) {
        // A missing row gives FileNotFoundException carrying the id.
        val e = dao.item(itemId) ?: throw FileNotFoundException(itemId)
        // The reader keeps its own file key; the session key copy is wiped once it is built.
        withKey { key -> aead.RandomAccess(blobOf(e), key) }
    }

    /**
     * Tracks its own position and asks the RandomAccess for bytes at that offset on each read.
     */
    private fun plainStream(ra: ChunkedAead.RandomAccess): InputStream = object : InputStream() {
        private var pos = 0L
        override fun read(): Int {
            val one = ByteArray(1)
            // and 0xFF turns the signed byte into 0..255, as InputStream.read requires. A negative
            // count means end of stream.
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // A zero-length request returns 0 without touching the reader, as the InputStream
            // contract asks.
            if (len == 0) return 0
            val n = ra.read(pos, b, off, len)
            // The position only moves forward on a positive count.
            if (n > 0) pos += n
            return n
        }
        // Closing the stream closes the RandomAccess it wraps.
        override fun close() = ra.close()
    }

    /** The decoded photo, its long edge at most [maxPx]; null when it can't be decoded. */
    suspend fun image(id: String, maxPx: Int): Bitmap? = withContext(Dispatchers.IO) {
        // Any failure returns null: locked vault, missing row or undecodable data.
        runCatching {
            // The whole plaintext is held in memory. decodeSampled gets a factory that makes a new
            // stream over the same bytes on each call.
            val bytes = plainStream(openRandomAccess(id)).use { it.readBytes() }
            MediaProbe.decodeSampled({ ByteArrayInputStream(bytes) }, maxPx)
        }.getOrNull()
    }

    /**
     * Rows that can't be decoded are dropped, so the result can be shorter than ids.
     */
    private suspend fun decoded(ids: List<String>): List<VaultItem> =
        dao.items(ids).let { rows -> withKey { k -> rows.mapNotNull { decodeItem(it, k) } } }

    // --- Sharing and export ---------------------------------------------------------------------

    /** Decrypted temporary copies under cacheDir/share, removed by [clearShares]. */
    suspend fun shareCopies(ids: List<String>): List<Pair<Uri, File>> = withContext(Dispatchers.IO) {
        decoded(ids).map { item ->
            val dir = File(shares, item.id).apply { mkdirs() }
            // File(name).name keeps only the last path part of the stored name. A blank result
            // falls back to the id.
            val out = File(dir, File(item.meta.name).name.ifBlank { item.id })
            plainStream(openRandomAccess(item.id)).use { src -> FileOutputStream(out).use { src.copyTo(it) } }
            // Returns the content uri to share and the file itself for later cleanup.
            FileProvider.getUriForFile(context, "${context.packageName}.files", out) to out
        }
    }

    fun clearShares() {
        // Removes every share copy at once.
        shares.deleteRecursively()
    }

    suspend fun exportToGallery(ids: List<String>): TransferReport = export(ids) { item ->
        plainStream(openRandomAccess(item.id)).use { src -> media.saveNew(item.meta.name, item.meta.mime, "Vault") { src.copyTo(it) } }
    }

    suspend fun exportToTree(ids: List<String>, tree: Uri): TransferReport = export(ids) { item ->
        val dir = DocumentFile.fromTreeUri(context, tree) ?: throw IOException("folder unavailable")
        val file = dir.createFile(item.meta.mime, item.meta.name) ?: throw IOException("cannot create file")
        val out = context.contentResolver.openOutputStream(file.uri, "w") ?: throw IOException("cannot open output")
        out.use { o -> plainStream(openRandomAccess(item.id)).use { it.copyTo(o) } }
        file.uri
    }

    /**
     * Shared loop for both kinds of export. write gives each item's new uri.
     */
    private suspend fun export(ids: List<String>, write: suspend (VaultItem) -> Uri): TransferReport =
        withContext(Dispatchers.IO) {
            val outputs = mutableListOf<Uri>()
            var bytes = 0L
            // failed starts at ids.size and drops with each success, so ids that can't be decoded
            // count as failures. For example, 5 ids with 1 undecodable and 1 write error give 3
            // outputs and failed = 2.
            var failed = ids.size
            for (item in decoded(ids)) {
                coroutineContext.ensureActive()
                try {
                    outputs += write(item)
                    bytes += item.meta.size
                    failed--
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Counted as failed; the next item is tried.
                }
            }
            // The history row is written even when nothing succeeded.
            db.operations().insert(
                OperationEntity(
                    type = OperationType.VAULT_EXPORT, title = "", successCount = outputs.size, failureCount = failed,
                    bytes = bytes, sensitive = true, timestamp = System.currentTimeMillis(),
                ),
            )
            TransferReport(outputs.size, failed, bytes, outputs = outputs)
        }

    // --- Backup and restore -----------------------------------------------------------------

    suspend fun createBackup(target: Uri, password: CharArray, onProgress: (done: Int, total: Int) -> Unit): TransferReport =
        withContext(Dispatchers.IO) {
            // Only live rows are backed up.
            val rows = dao.allLive()
            val albumNames = withKey { k -> dao.allAlbums().mapNotNull { decodeAlbum(it, k) } }.associate { it.id to it.name }
            val items = withKey { k -> rows.mapNotNull { decodeItem(it, k) } }
            var bytes = 0L
            // The target is opened for writing in "w" mode before any item is written.
            val out = context.contentResolver.openOutputStream(target, "w") ?: throw IOException("cannot open backup target")
            out.use { o ->
                BackupWriter(o, password).use { w ->
                    items.forEachIndexed { i, item ->
                        coroutineContext.ensureActive()
                        val m = item.meta
                        val meta = BackupItemMeta(
                            m.name, m.mime, m.size, m.originalDate, item.importedAt,
                            item.albumId?.let(albumNames::get), item.favorite, m.width, m.height, m.durationMs,
                        )
                        // The plaintext streams straight into the writer, which is told the size
                        // up front.
                        plainStream(openRandomAccess(item.id)).use { w.addItem(meta, m.size, it) }
                        bytes += m.size
                        onProgress(i + 1, items.size)
                    }
                    // finish runs only after every item, so a cancel or error leaves the archive
                    // unfinished.
                    w.finish()
                }
            }
            // failed counts the live rows that couldn't be decoded and were skipped.
            val failed = rows.size - items.size
            db.backups().insert(BackupRecordEntity(0L, false, items.size, bytes, true, failed, System.currentTimeMillis()))
            db.operations().insert(
                OperationEntity(
                    type = OperationType.BACKUP_CREATE, title = "", successCount = items.size, failureCount = failed,
                    bytes = bytes, outputUri = target.toString(), sensitive = true, timestamp = System.currentTimeMillis(),
                ),
            )
            TransferReport(items.size, failed, bytes)
        }

    /**
     * Adds the items of a backup to this vault. Items are staged encrypted under the session key,
     * then journaled and committed together; on any failure nothing stays (rollbackRestore).
     * Items whose content the vault already holds are skipped.
     */
    suspend fun restoreBackup(
        source: Uri,
        password: CharArray,
        onProgress: (done: Int) -> Unit,
        onUnlocked: () -> Unit,
    ): TransferReport = withContext(Dispatchers.IO) {
        // The flags are refs so RestoreBackupCommit can set them and the catch block can read them
        // when it calls rollbackRestore.
        val committed = Ref.BooleanRef()
        val journalPrepared = Ref.BooleanRef()
        val staged = mutableListOf<Staged>()
        // Every staging file that was opened, so a rollback can remove them, including partly
        // written ones.
        val temporary = mutableListOf<File>()
        try {
            val input = context.contentResolver.openInputStream(source) ?: throw IOException("cannot open backup")
            BackupReader(input).use { reader ->
                reader.readHeader()
                // The password is checked before anything is written. onUnlocked then tells the
                // caller it was accepted.
                reader.unlock(password)
                onUnlocked()
                staging.mkdirs()
                blobs.mkdirs()
                // Known hashes include trashed items, so restoring doesn't bring back a copy of
                // something in the trash. Album names map to existing ids; with two albums of the
                // same name, the last one wins.
                val (known, albums) = withKey { k ->
                    dao.allIncludingDeleted().mapNotNull { decodeItem(it, k)?.meta?.sha256 }.toMutableSet() to
                        dao.allAlbums().mapNotNull { decodeAlbum(it, k) }.associate { it.name to it.id }.toMutableMap()
                }
                val newAlbums = mutableListOf<VaultAlbumEntity>()
                val bytes = Ref.LongRef()
                var duplicates = 0
                // The job's context is captured so VerifiedMetaSink can use it while bytes are
                // written.
                val jobContext = coroutineContext
                while (true) {
                    val id = UUID.randomUUID().toString()
                    val file = File(staging, "$id.enc")
                    val digest = MessageDigest.getInstance("SHA-256")
                    val itemBytes = Ref.LongRef()
                    var vaultMeta: VaultItemMeta? = null
                    // next passes each item's meta to the factory, writes the plaintext into the
                    // stream it returns, and gives null at the end.
                    val meta = reader.next({ m ->
                        temporary += file
                        val vm = VaultItemMeta(m.name, m.mime, m.size, "", m.createdAt, m.width, m.height, m.durationMs)
                        vaultMeta = vm
                        val check = VerifiedMetaSink(jobContext, this@VaultRepository, itemBytes, vm, digest)
                        val enc = withKey { k -> EncryptingOutputStream(FileOutputStream(file), k) }
                        // A tee: each chunk goes first to the check sink, then to the encryptor.
                        object : OutputStream() {
                            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
                            override fun write(b: ByteArray, off: Int, len: Int) {
                                check.write(b, off, len)
                                enc.write(b, off, len)
                            }
                            /**
                             * Only the encryptor is closed. It finishes the staged file.
                             */
                            override fun close() = enc.close()
                        }
                    }) ?: break
                    // itemBytes, filled through VerifiedMetaSink, must equal the size the backup
                    // declared.
                    if (itemBytes.element != meta.size) throw IOException("size mismatch")
                    val sha = digest.digest().toHex()
                    // add returns false for a hash already seen, whether in the vault or earlier
                    // in this backup. The staged copy is then dropped.
                    if (!known.add(sha)) {
                        file.delete(); duplicates++; continue
                    }
                    val albumId = meta.album?.let { name ->
                        albums.getOrPut(name) {
                            val aid = UUID.randomUUID().toString()
                            newAlbums += withKey { k -> VaultAlbumEntity(aid, Aead.seal(k, name.toByteArray(), albumAad(aid)), System.currentTimeMillis()) }
                            aid
                        }
                    }
                    // The final meta gets the digest of the bytes that were actually written.
                    val full = vaultMeta!!.copy(sha256 = sha)
                    val entity = withKey { k ->
                        VaultItemEntity(id, albumId, sealMeta(id, full, k), file.name, null, meta.mime.startsWith("video/"), meta.favorite, meta.importedAt)
                    }
                    staged += Staged(entity, file, null)
                    bytes.element += meta.size
                    // Progress counts both staged items and skipped duplicates.
                    onProgress(staged.size + duplicates)
                }
                val entries = staged.map { RestoreJournal.Entry(it.entity.id, it.blob.name, null) }
                // The journal is prepared before commit, and journalPrepared tells rollbackRestore
                // that it exists.
                restoreJournal.prepare(entries)
                journalPrepared.element = true
                coroutineScope { RestoreBackupCommit(this@VaultRepository, entries, newAlbums, staged, bytes, committed)(this) }
                // Any failure throws, so the failure count is always 0 here.
                TransferReport(staged.size, 0, bytes.element, skippedDuplicates = duplicates)
            }
        } catch (e: Throwable) {
            // NonCancellable lets the rollback run even when the failure is a cancellation. Errors
            // inside the rollback are swallowed, so the original one is rethrown.
            withContext(NonCancellable) { runCatching { rollbackRestore(this@VaultRepository, committed, journalPrepared, temporary) } }
            throw e
        }
    }

    // --- Gallery originals ------------------------------------------------------------------

    /** The item's meta, only when its stored content still hashes to the recorded digest. */
    internal suspend fun verifiedOriginalMeta(entity: VaultItemEntity): VaultItemMeta? = withContext(Dispatchers.IO) {
        // Returns null when the row can't be decoded under the current key.
        val meta = withKey { k -> decodeItem(entity, k) }?.meta ?: return@withContext null
        val md = MessageDigest.getInstance("SHA-256")
        // Any read or decrypt failure counts as not verified.
        val ok = runCatching { plainStream(openRandomAccess(entity.id)).use { it.copyTo(DigestOutputStreamOf(md)) } }.isSuccess
        if (ok && md.digest().toHex() == meta.sha256) meta else null
    }

    /** A fresh SHA-256 of a gallery file, or null when it can't be read whole at [size] bytes. */
    internal suspend fun originalDigest(uri: Uri, size: Long): String? = withContext(Dispatchers.IO) {
        runCatching {
            val md = MessageDigest.getInstance("SHA-256")
            // n is the number of bytes copied. A different count, for example from a file that
            // changed size, gives null.
            val n = context.contentResolver.openInputStream(uri)?.use { it.copyTo(DigestOutputStreamOf(md)) }
            if (n == size) md.digest().toHex() else null
        }.getOrNull()
    }

    /** Gallery files whose size and content equal a vault item's original. */
    suspend fun findGalleryOriginals(ids: List<String>): GalleryOriginalsReport = withContext(Dispatchers.IO) {
        // Each requested item is verified first. Only verified metas are compared against the
        // gallery.
        val metas = dao.items(ids).map { it.id to verifiedOriginalMeta(it) }
        val verified = metas.mapNotNull { (id, m) -> m?.let { id to it } }
        val gallery = media.queryAll()
        val matches = mutableListOf<GalleryOriginalMatch>()
        var inaccessible = 0
        for ((id, meta) in verified) {
            // Only gallery files of exactly the same size are hashed.
            for (g in gallery.filter { it.size == meta.size }) {
                val digest = originalDigest(g.uri, meta.size)
                // inaccessible counts gallery files that couldn't be read, not vault items.
                if (digest == null) inaccessible++
                else if (digest == meta.sha256) matches += GalleryOriginalMatch(g.uri, id, meta.sha256, meta.size)
            }
        }
        // The report holds the matches, the verified count, the unverified count and the
        // unreadable gallery files.
        GalleryOriginalsReport(matches, verified.size, metas.size - verified.size, inaccessible)
    }

    suspend fun galleryOriginalIsTrashed(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        // Below Android 11 (API 30) the trash query isn't available, so the answer is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@withContext false
        // Trashed rows must be included, or a trashed uri would return no row at all.
        val args = Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE) }
        runCatching {
            // True only when a row exists and IS_TRASHED is 1. A null cursor, an empty cursor or
            // an error all give false.
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.IS_TRASHED), args, null)?.use { c ->
                c.moveToFirst() && c.getInt(0) == 1
            }
        }.getOrNull() ?: false
    }

    // --- Maintenance --------------------------------------------------------------------------

    /** Deletes every item, album and file of the vault (not its header). */
    suspend fun wipeAll() = withContext(Dispatchers.IO) {
        // Rows go first, then files, then the journal is finished and share copies are cleared.
        dao.wipeItems()
        dao.wipeAlbums()
        listOf(blobs, thumbs, staging).forEach { it.deleteRecursively() }
        restoreJournal.finish()
        clearShares()
    }

    /** Finishes or undoes an interrupted restore, drops staged files and share copies. */
    suspend fun cleanupOnStart() = withContext(Dispatchers.IO) {
        // Recovery gets the ids of every row, trashed ones included. Staging is only removed after
        // recovery.
        restoreJournal.recover(dao.allIncludingDeleted().map { it.id }.toSet())
        staging.deleteRecursively()
        clearShares()
    }

    /** Erases items that have stayed in the vault's trash past [TRASH_DAYS]. */
    suspend fun purgeExpired() {
        // The cutoff is now minus 30 × 86 400 000 ms, that is, now − 2 592 000 000 ms.
        val expired = dao.expired(System.currentTimeMillis() - TRASH_DAYS * DAY_MS)
        // Expired items go through purge, so their blob and thumbnail files are removed too.
        if (expired.isNotEmpty()) purge(expired.map { it.id })
    }

    companion object {
        const val TRASH_DAYS = 30L
        const val DAY_MS = 86_400_000L
    }
}
