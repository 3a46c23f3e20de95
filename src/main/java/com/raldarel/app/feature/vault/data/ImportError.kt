/*
 * The five reasons an import can fail, paired with URIs in ImportReport.
 */
package com.raldarel.app.feature.vault.data

enum class ImportError { UNREADABLE, UNSUPPORTED, NO_SPACE, VERIFY_FAILED, LOCKED }
