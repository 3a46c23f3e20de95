/*
 * Gates reading of files on mounted shared storage volumes behind all-files access. granted
 * reports that permission, and roots turns it into the canonical directories of mounted or
 * read-only volumes. openSharedFile accepts a file URI only if allowed places it inside one of
 * those roots and outside Android/data and Android/obb, then opens it for reading. Each refusal is
 * a SecurityException, while canonicalisation failures in allowed surface as IOException.
 */
package com.raldarel.app.feature.recovery.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption

object SharedStorageAccess {
    /**
     * Below API 30 this is false without calling isExternalStorageManager, which that level lacks.
     */
    fun granted(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            Environment.isExternalStorageManager()

    fun roots(context: Context): List<File> {
        if (!granted()) return emptyList()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        // A missing StorageManager yields no roots; volumes without a directory are skipped, and
        // two volumes with the same canonical path count once.
        return context.getSystemService(StorageManager::class.java)
            ?.storageVolumes.orEmpty()
            .filter { it.state == Environment.MEDIA_MOUNTED || it.state == Environment.MEDIA_MOUNTED_READ_ONLY }
            .mapNotNull { it.directory }
            .map { it.canonicalFile }
            .distinctBy { it.path }
    }

    fun openSharedFile(
        context: Context,
        uri: Uri,
    ): InputStream {
        if (uri.scheme != ContentResolver.SCHEME_FILE || !granted()) {
            throw SecurityException("shared storage access required")
        }
        val path = uri.path ?: throw SecurityException("invalid shared path")
        val file = File(path)
        // With no permission, roots is empty, so this also throws.
        if (roots(context).none { root -> allowed(root, file) }) {
            throw SecurityException("outside shared storage")
        }
        // NOFOLLOW_LINKS keeps the open from following a symbolic link at the path itself.
        return Files.newInputStream(
            file.toPath(),
            StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS,
        )
    }

    // A file is allowed when it lies inside the root but not under Android/data or Android/obb.
    @Throws(IOException::class)
    fun allowed(
        root: File,
        file: File,
    ): Boolean {
        val canonicalRoot = root.canonicalFile
        val canonicalFile = file.canonicalFile
        if (canonicalFile == canonicalRoot) return true
        // The separator stops sibling prefixes from matching: with root /storage/emulated/0, the
        // file /storage/emulated/0x/a is rejected.
        if (!canonicalFile.path.startsWith(canonicalRoot.path + File.separator)) return false
        // Slash-separated relative path, so for example Android/data/pkg/f is refused while
        // Android/database/f is still allowed.
        val relative = canonicalFile.relativeTo(canonicalRoot).invariantSeparatorsPath
        return relative != "Android/data" &&
            !relative.startsWith("Android/data/") &&
            relative != "Android/obb" &&
            !relative.startsWith("Android/obb/")
    }
}
