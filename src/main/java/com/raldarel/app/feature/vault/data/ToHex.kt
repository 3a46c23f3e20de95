package com.raldarel.app.feature.vault.data

/** Lowercase hex, two digits a byte. */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
