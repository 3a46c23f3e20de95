/*
 * Puts the input first in the argument list and forwards it, with every state holder unchanged, to
 * analyzeInput, where input goes last.
 */
package com.raldarel.app.feature.downloads.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.raldarel.app.AppContainer
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.feature.downloads.data.Analysis
import com.raldarel.app.feature.downloads.data.AnalyzeError

/**
 * Unlike onUrlSubmitted, this neither writes input into url nor clears a pending URL before
 * analysis.
 */
suspend fun analyzeUrl(
    input: String,
    container: AppContainer,
    analysisRequest: MutableIntState,
    analyzing: MutableState<Boolean>,
    error: MutableState<AnalyzeError?>,
    analysis: MutableState<Analysis?>,
    settings: State<AppSettings>,
    url: MutableState<String>,
) = analyzeInput(
    container,
    analysisRequest,
    analyzing,
    error,
    analysis,
    settings,
    url,
    input,
)
