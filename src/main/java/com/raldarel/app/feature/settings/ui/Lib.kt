package com.raldarel.app.feature.settings.ui

/**
 * Private to this file, so only code in this file can construct it.
 */
private data class Lib(val name: String, val license: String, val url: String)
