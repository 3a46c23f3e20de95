/*
 * Hands a finished analysis to the download queue, then clears the analysis and URL field states
 * and shows a confirmation snackbar.
 */
package com.raldarel.app.feature.downloads.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.feature.downloads.data.Analysis

suspend fun addDownload(
    container: AppContainer,
    analysis: Analysis,
    name: String,
    wifi: Boolean,
    sha: String,
    snackbar: SnackbarHostState,
    analysisState: MutableState<Analysis?>,
    url: MutableState<String>,
) {
    // Enqueueing comes first, so if it throws, the form keeps its analysis and URL.
    container.downloads.enqueue(analysis, name, wifi, sha)
    analysisState.value = null
    url.value = ""
    // showSnackbar suspends until the snackbar is dismissed or times out, so this function returns
    // only after that.
    snackbar.showSnackbar(container.appContext.getString(R.string.dl_added))
}
