package com.raldarel.app.feature.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.raldarel.app.core.datastore.SettingsRepository

/**
 * Persists the quick tools order. Saves a snapshot copy of [order] to [settings].
 */
internal suspend fun saveQuickTools(
    settings: SettingsRepository,
    order: SnapshotStateList<String>,
) {
    // Passes a copy, so later state list edits don't change the saved list.
    settings.setQuickTools(order.toList())
}
