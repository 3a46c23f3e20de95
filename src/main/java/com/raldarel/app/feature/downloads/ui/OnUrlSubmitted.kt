/*
 * Takes a submitted URL, copies it into the field state, marks the pending URL as consumed, and
 * then runs the same analysis path that analyzeUrl uses.
 */
package com.raldarel.app.feature.downloads.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.raldarel.app.AppContainer
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.feature.downloads.data.Analysis
import com.raldarel.app.feature.downloads.data.AnalyzeError
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The state writes happen before analyzeInput is called.
 */
suspend fun onUrlSubmitted(
    input: String,
    pendingUrl: MutableStateFlow<String?>,
    url: MutableState<String>,
    container: AppContainer,
    analysisRequest: MutableIntState,
    analyzing: MutableState<Boolean>,
    error: MutableState<AnalyzeError?>,
    analysis: MutableState<Analysis?>,
    settings: State<AppSettings>,
) {
    // Setting the field first means it already shows the submitted text when analysis starts.
    url.value = input
    // The pending URL is consumed once it has been copied into the field.
    pendingUrl.value = null
    // The submitted input is passed explicitly alongside url, in the same order analyzeUrl uses.
    analyzeInput(
        container,
        analysisRequest,
        analyzing,
        error,
        analysis,
        settings,
        url,
        input,
    )
}
