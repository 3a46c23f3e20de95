/*
 * Vault setup steps; submitting the credential advances to BIOMETRIC or GUIDE.
 */
package com.raldarel.app.feature.vault.ui

internal enum class SetupStep { WELCOME, CHOOSE, ENTER, CONFIRM, BIOMETRIC, GUIDE }
