/*
 * Pairs a vault item entity with its blob file and an optional thumbnail file.
 */
package com.raldarel.app.feature.vault.data

import com.raldarel.app.core.database.VaultItemEntity
import java.io.File

internal data class Staged(val entity: VaultItemEntity, val blob: File, val thumb: File?)
