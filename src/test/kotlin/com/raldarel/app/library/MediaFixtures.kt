package com.raldarel.app.library

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/** Puts a file into the media store's [collection] as an app does: its row with [more] values, then its bytes. */
fun putMedia(ctx: Context, collection: Uri, name: String, mime: String, bytes: ByteArray, more: ContentValues.() -> Unit = {}): Uri {
    val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.MIME_TYPE, mime); more() }
    val uri = ctx.contentResolver.insert(collection, values)!!
    ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
    return uri
}
