package com.raldarel.app.core.database

/**
 * Constant names are stored in scan sources, so renaming one breaks saved rows.
 */
enum class RecoverySourceType {
    MEDIASTORE_TRASH,   // papelera de MediaStore (IS_TRASHED)
    USER_FOLDER,        // carpeta elegida por el usuario (árbol SAF)
    ARCHIVE,            // archivo .zip
    VAULT_TRASH,        // caja fuerte en papelera
    RALDAREL_BACKUP,   // copias propias
}
