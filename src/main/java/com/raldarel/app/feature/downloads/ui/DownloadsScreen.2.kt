package com.raldarel.app.feature.downloads.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.feature.downloads.data.Analysis
import com.raldarel.app.feature.downloads.data.AnalyzeError
import com.raldarel.app.feature.downloads.data.AnalyzeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file holds part of the downloads screen: the URL analysis request
// and the search and settings action buttons.

internal suspend fun analyzeInput(
    c: AppContainer,
    analysisRequest: MutableIntState,
    analyzing: MutableState<Boolean>,
    error: MutableState<AnalyzeError?>,
    analysis: MutableState<Analysis?>,
    settings: State<AppSettings>,
    url: MutableState<String>,
    input: String,
) {
    // Each call takes the next request number (for example 3 after 2). A later call raises it
    // again, which marks this call's result as stale.
    val request = analysisRequest.intValue + 1
    analysisRequest.intValue = request
    analyzing.value = true
    // Earlier output is cleared so none of it shows during the new request.
    error.value = null
    analysis.value = null
    try {
        val result = c.analyzer.analyze(input, settings.value.allowCleartext)
        // Results of a superseded request or for changed input are dropped.
        if (request != analysisRequest.intValue || url.value != input) return
        // Failures other than AnalyzeException are reported as a network error.
        result.fold(
            onSuccess = { analysis.value = it },
            onFailure = { error.value = (it as? AnalyzeException)?.error ?: AnalyzeError.Network },
        )
    } finally {
        // Only the newest request clears the flag, so a superseded request finishing late does not
        // hide the progress of the one still running.
        if (request == analysisRequest.intValue) analyzing.value = false
    }
}

private fun launchAnalysis(
    scope: CoroutineScope,
    url: MutableState<String>,
    c: AppContainer,
    analysisRequest: MutableIntState,
    analyzing: MutableState<Boolean>,
    error: MutableState<AnalyzeError?>,
    analysis: MutableState<Analysis?>,
    settings: State<AppSettings>,
) {
    // The input is read at launch so analyzeInput can tell whether the field changed while the
    // analysis ran.
    val input = url.value
    scope.launch { analyzeInput(c, analysisRequest, analyzing, error, analysis, settings, url, input) }
}

@Composable
private fun RowScope.DownloadsHeaderActions(searching: MutableState<Boolean>, go: (String) -> Unit) {
    IconButton(onClick = { searching.value = !searching.value }) {
        Icon(
            Icons.Filled.Search,
            contentDescription = stringResource(R.string.header_search),
        )
    }
    IconButton(onClick = { go("downloads/settings") }) {
        Icon(
            Icons.Filled.Settings,
            contentDescription = stringResource(R.string.header_settings),
        )
    }
}
