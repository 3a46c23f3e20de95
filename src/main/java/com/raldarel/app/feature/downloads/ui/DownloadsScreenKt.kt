package com.raldarel.app.feature.downloads.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.feature.downloads.data.Analysis
import com.raldarel.app.feature.downloads.data.AnalyzeError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

@Composable
fun DownloadsScreen(
    go: (String) -> Unit,
    pendingUrl: MutableStateFlow<String?>,
) {
    val container = LocalAppContainer.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val settings by container.settings.settings.collectAsState(initial = AppSettings())
    // Stays null until the first emission, so "not loaded yet" is distinguishable from an empty
    // list.
    val all by container.downloads.all.collectAsState(initial = null)

    // The URL, filter and search state survive recreation, but the analysis, error and progress
    // flag do not.
    var url by rememberSaveable { mutableStateOf("") }
    var analyzing by remember { mutableStateOf(false) }
    var analysis by remember { mutableStateOf<Analysis?>(null) }
    var error by remember { mutableStateOf<AnalyzeError?>(null) }
    var filter by rememberSaveable { mutableStateOf(DlFilter.ALL) }
    var sheetFor by remember { mutableStateOf<DownloadEntity?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var searching by rememberSaveable { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    // Counts analysis requests so only the latest one publishes its result.
    var analysisRequest by remember { mutableIntStateOf(0) }

    // Picks up URLs parked in `pendingUrl`, analyzes them and clears the slot
    // after pickup so each one is handled once.
    LaunchedEffect(pendingUrl) {
        pendingUrl.filterNotNull().collectLatest { shared ->
            if (url.isBlank() && !analyzing && error == null && analysis == null) {
                url = shared
                val request = ++analysisRequest
                analyzing = true
                analysis = null
                error = null
                // Settings that are absent count as not preferring MP4.
                val autoMp4 = settings?.preferMp4 == true
                val a = container.downloads.analyze(shared, autoMp4)
                // A manual analysis started meanwhile bumps the counter, so this result is
                // discarded.
                if (request == analysisRequest) {
                    analyzing = false
                    if (a != null) analysis = a else error = container.downloads.lastError
                }
            }
            pendingUrl.value = null
        }
    }

    // Permission results are not acted on here.
    val permLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { }

    val analyze: () -> Unit = {
        val link = url.trim()
        if (link.isBlank()) {
            error = AnalyzeError.NoUrl
        } else {
            // Clearing the old result and error up front keeps a stale outcome from showing while
            // the new one loads.
            val request = ++analysisRequest
            analyzing = true
            analysis = null
            error = null
            // The scope follows this composition, so leaving the screen cancels a running
            // analysis.
            scope.launch {
                val autoMp4 = settings?.preferMp4 == true
                val a = container.downloads.analyze(link, autoMp4)
                // A newer request supersedes this one.
                if (request == analysisRequest) {
                    analyzing = false
                    // A null analysis signals failure, and the reason is read from the
                    // repository's last error.
                    if (a != null) analysis = a else error = container.downloads.lastError
                }
            }
        }
    }

    MsScreen(
        title = stringResource(R.string.dl_title),
        snackbarHostState = snackbar,
        actions = {
            IconButton(onClick = { searching = true }) {
                Icon(Icons.Filled.Search, contentDescription = null)
            }
        },
    ) { padding ->
        DownloadsScreenContent(
            padding,
            url,
            analyze,
            clipboard,
            settings,
            container,
            permLauncher,
            scope,
            searching,
            query,
            filter,
            all,
            go,
            analysis,
            error,
            analyzing,
            snackbar,
            sheetFor,
        )
    }

    sheetFor?.let { CompletedActionSheet(e = it, go = go, onDismiss = { sheetFor = null }) }
}
