package com.raldarel.app.feature.vault.data

/** Thrown when the vault is locked. */
class VaultLockedException : IllegalStateException("vault locked")
