package com.raldarel.app.feature.vault.ui

import com.raldarel.app.AppContainer

/** Destructive reset: wipe all vault items, destroy the vault manager's state
 *  and reset the failure counter. */
internal suspend fun vaultUnlockWipe(c: AppContainer) {
    // Items are wiped before the manager's state is destroyed. Both failure values then reset to
    // zero.
    c.vault.wipeAll()
    c.vaultManager.destroy {}
    c.settings.setVaultFailures(0, 0L)
}
