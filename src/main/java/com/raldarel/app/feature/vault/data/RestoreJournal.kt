/*
 * Records a planned restore as a JSON list of entries, so that a crash partway through can be
 * undone. prepare writes the journal through a synced temp file and a rename, move renames each
 * staged blob and optional thumb into blobs and thumbs, and finish deletes the journal. On the
 * next start, recover deletes the destinations of entries missing from the committed set and then
 * deletes the journal. prepare, move and recover all validate entries first.
 */
package com.raldarel.app.feature.vault.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class RestoreJournal(private val root: File) {
    private val file = File(root, "restore-journal.json")
    private val serializer = ListSerializer(Entry.serializer())
    private val json = Json.Default

    @Serializable
    data class Entry(
        val id: String,
        val blob: String,
        val thumb: String? = null,
    )

    fun prepare(entries: List<Entry>) {
        validate(entries)
        /**
         * A leftover journal means an earlier restore never reached finish, and writing a new one
         * would lose its entry list.
         */
        if (file.exists()) throw IOException("An unfinished restore must be recovered first")
        entries.forEach { entry ->
            if (File(root, "blobs/${entry.blob}").exists() ||
                (entry.thumb != null && File(root, "thumbs/${entry.thumb}").exists())
            ) {
                throw IOException("Restore destination already exists")
            }
        }
        val temporary = File(root, "restore-journal.tmp")
        FileOutputStream(temporary).use {
            it.write(json.encodeToString(serializer, entries).toByteArray())
            // The data is synced before the rename, so the final name never points at partial
            // JSON; a crash leaves only the tmp file, which the next prepare truncates.
            it.fd.sync()
        }
        if (!temporary.renameTo(file)) throw IOException("Cannot persist restore journal")
    }

    fun move(entries: List<Entry>) {
        validate(entries)
        entries.forEach { entry ->
            moveOne(entry.blob, "blobs")
            entry.thumb?.let { moveOne(it, "thumbs") }
        }
    }

    private fun moveOne(name: String, directory: String) {
        val staged = File(root, "staging/$name")
        val destination = File(root, "$directory/$name")
        if (destination.exists()) throw IOException("Restore destination already exists")
        if (!staged.isFile) throw IOException("Staged restore file is missing")
        // Flushes the staged data to disk before the rename makes it visible at the destination.
        RandomAccessFile(staged, "rw").use { it.fd.sync() }
        if (!staged.renameTo(destination)) throw IOException("Cannot commit restored file")
    }

    fun recover(committedIds: Set<String>) {
        if (!file.exists()) return
        val entries = json.decodeFromString(serializer, file.readText())
        validate(entries)
        // With a journal holding A and B and committedIds {A}, only B's blob and thumb are
        // removed; files that move never reached are skipped by delete.
        entries.filterNot { it.id in committedIds }.forEach { entry ->
            delete(File(root, "blobs/${entry.blob}"))
            entry.thumb?.let { delete(File(root, "thumbs/$it")) }
        }
        finish()
    }

    fun finish() {
        delete(file)
    }

    private fun validate(entries: List<Entry>) {
        val id = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        // Duplicate ids fail with IllegalArgumentException, not IOException.
        require(entries.map(Entry::id).distinct().size == entries.size)
        entries.forEach { entry ->
            require(id.matches(entry.id))
            // Names must be hex identifiers plus .enc, so no slash can reach a path.
            require(entry.blob.endsWith(".enc") && id.matches(entry.blob.removeSuffix(".enc")))
            entry.thumb?.let { require(it.endsWith(".enc") && id.matches(it.removeSuffix(".enc"))) }
        }
    }

    private fun delete(target: File) {
        // An absent file counts as done, so recover and finish can run again.
        if (target.exists() && !target.delete()) throw IOException("Cannot clean restore file")
    }
}
