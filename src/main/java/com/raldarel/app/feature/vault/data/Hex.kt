package com.raldarel.app.feature.vault.data

/** Lowercase hex of the bytes, two digits each. */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
