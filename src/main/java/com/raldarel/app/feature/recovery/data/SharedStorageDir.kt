package com.raldarel.app.feature.recovery.data

import java.io.File

/** A directory queued for the shared-storage scan. */
data class SharedStorageDir(
    val file: File,
    val depth: Int,
    val hidden: Boolean,
) {
    /**
     * Prints with the prefix Dir, as FolderDir does; depth and file tell them apart.
     */
    override fun toString(): String = "Dir(file=$file, depth=$depth, hidden=$hidden)"
}
