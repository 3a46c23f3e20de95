/*
 * Kinds of operation recorded in OperationEntity.type, stored as text through Converters.op.
 */
package com.raldarel.app.core.database

enum class OperationType {
    DOWNLOAD,
    RECOVERY_RESTORE,
    COMPRESSION,
    CONVERSION,
    TRIM,
    AUDIO_EXTRACT,
    GIF,
    PHOTO_COMPRESS,
    VAULT_IMPORT,
    VAULT_EXPORT,
    BACKUP_CREATE,
    BACKUP_RESTORE,
    DELETE,
    DUPLICATE_CLEANUP,
}
