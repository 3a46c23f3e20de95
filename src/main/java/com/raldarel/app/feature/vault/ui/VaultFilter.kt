/*
 * Plain set of vault filter choices, with no logic attached.
 */
package com.raldarel.app.feature.vault.ui

enum class VaultFilter { ALL, PHOTOS, VIDEOS, FAVORITES, ALBUMS }
