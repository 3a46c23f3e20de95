package com.raldarel.app.feature.recovery.data

/** A folder queued for the folder scan, addressed by its document id. */
data class FolderDir(val docId: String, val path: String, val hidden: Boolean) {
    /**
     * Prints with the prefix Dir, as SharedStorageDir does; the fields tell them apart.
     */
    override fun toString(): String = "Dir(docId=$docId, path=$path, hidden=$hidden)"
}
