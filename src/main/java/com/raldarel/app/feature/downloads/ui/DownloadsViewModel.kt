/*
 * Exposes the stored settings as a StateFlow for the downloads screen, built through its own
 * factory from the app container.
 */
package com.raldarel.app.feature.downloads.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.raldarel.app.AppContainer
import com.raldarel.app.core.datastore.AppSettings
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** State holder of the link-card downloads screen: the stored settings. */
class DownloadsViewModel(c: AppContainer) : ViewModel() {
    /**
     * Collection starts eagerly with the view model, so readers see a default AppSettings() until
     * the store first emits.
     */
    val state: StateFlow<AppSettings> =
        c.settings.settings.stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    class Factory(private val c: AppContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DownloadsViewModel(c) as T
    }
}
