package com.raldarel.app.feature.vault.ui

import com.raldarel.app.feature.vault.data.VaultItem

// Default per-item lambda for grid items: always yields null
internal object NullContentType : (VaultItem) -> Any? {
    /**
     * Being stateless, one shared instance serves every caller without allocation.
     */
    override fun invoke(it: VaultItem): Any? = null
}
