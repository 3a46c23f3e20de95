package com.raldarel.app.core.database

/** Where the source file was found. */
enum class RecoveryEvidence {
    TRASHED_BY_SYSTEM,
    HIDDEN_OR_CACHE_COPY,
    THUMBNAIL_COPY,
    ARCHIVED_COPY,
    ORDINARY_ACCESSIBLE_FILE,
    VAULT_DELETED,
    ENCRYPTED_BACKUP,
}
