/*
 * Restore target: either the gallery or a folder picked by its tree Uri.
 */
package com.raldarel.app.feature.recovery.data

import android.net.Uri

sealed interface Destination {
    data object Gallery : Destination
    data class Folder(val tree: Uri) : Destination
}
