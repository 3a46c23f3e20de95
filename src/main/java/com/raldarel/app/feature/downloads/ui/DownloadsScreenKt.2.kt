package com.raldarel.app.feature.downloads.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.MsTextField
import com.raldarel.app.core.designsystem.SegmentedControl
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.app.feature.downloads.data.Analysis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Part of the downloads screen's private helpers. This section holds the keyboard
// action for the URL field, the paste and clear icons, the analysis card item,
// the download request handling, and the search and filter header.
private fun KeyboardActionScope.onUrlKeyboardDone(
    urlState: MutableState<String>,
    analyze: () -> Unit,
) {
    // Blank or whitespace-only input makes Done do nothing.
    if (urlState.value.isNotBlank()) analyze()
}

/** Clear button when typed, otherwise paste-from-clipboard. */
@Composable
private fun urlTrailingIcon(
    urlState: MutableState<String>,
    analysisState: MutableState<Analysis?>,
    errorState: MutableState<AnalyzeError?>,
    clipboard: ClipboardManager,
) {
    // This tests for empty, not blank, so whitespace-only input still shows the clear button.
    if (urlState.value.isNotEmpty()) {
        // Clearing also drops the analysis and error, so no old card or message stays under an
        // empty field.
        IconButton(onClick = {
            urlState.value = ""
            analysisState.value = null
            errorState.value = null
        }) { Icon(Icons.Filled.Close, stringResource(R.string.dl_clear_url)) }
    } else {
        // Pasted text is trimmed and then capped; for example, 5000 characters keep the first
        // 4096. When the clipboard holds no text, the field is left unchanged.
        IconButton(onClick = {
            // Cap pasted text at 4096 characters.
            clipboard.getText()?.let { urlState.value = it.text.trim().take(4096) }
        }) {
            Icon(
                Icons.Filled.ContentPaste,
                stringResource(R.string.dl_paste),
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

@Composable
private fun analysisItem(
    analysisState: MutableState<Analysis?>,
    settingsState: State<com.raldarel.app.core.storage.AppSettings>,
    c: AppContainer,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    urlState: MutableState<String>,
    snackbar: SnackbarHostState,
    animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
    // With no analysis, nothing is drawn.
    val a = analysisState.value ?: return
    val defaultWifi = settingsState.value.wifiOnly
    // The lambda is rebuilt when the analysis changes, so a download always uses the card's
    // current analysis.
    val onDownloadRequested: (String, Boolean, String) -> Unit = remember(
        c,
        permLauncher,
        scope,
        a,
        urlState
    ) {
        { name, wifi, sha ->
            // Ask only for the notification and legacy write permissions
            // that are not already granted.
            val missing = (MediaAccess.notificationPermissions()
                    .filter { !MediaAccess.notificationsGranted(c.appContext) } +
                    MediaAccess.legacyWritePermissions().filter {
                        // This check is the same for every element of the legacy write group.
                        !MediaAccess.legacyWriteGranted(
                            c.appContext
                        )
                    })
            // Each filter ignores its element, so a group's permissions are requested all together
            // when its grouped check fails, or none of them when it passes; when both pass, no
            // dialog is shown.
            if (missing.isNotEmpty()) permLauncher.launch(missing.toTypedArray())
            scope.launch {
                analyzeAndShow(
                    c, a, name, wifi, sha,
                    snackbar, analysisState, urlState,
                )
            }
        }
    }
    AnalysisCard(
        a = a,
        defaultWifi = defaultWifi,
        onDownload = onDownloadRequested,
    )
}

@Composable
private fun downloadsHeader(
    searchingState: MutableState<Boolean>,
    queryState: MutableState<String>,
    filterState: MutableState<DlFilter>,
    lazyItemScope: LazyItemScope,
    ) {
    with(lazyItemScope) {
        // Hiding the field leaves the query as it was.
        if (searchingState.value) {
            MsTextField(
                value = queryState.value,
                onValueChange = remember(queryState) { { queryState.value = it } },
                label = stringResource(R.string.dl_search_hint),
                modifier = Modifier.padding(top = Spacing.m),
            )
        }
        // The order of this list sets the order of the segments.
        SegmentedControl(
            options = listOf(DlFilter.ACTIVE, DlFilter.COMPLETED, DlFilter.ALL),
            selected = filterState.value,
            label = {
                stringResource(
                    when (it) {
                        DlFilter.ACTIVE -> R.string.dl_active
                        DlFilter.COMPLETED -> R.string.dl_completed
                        DlFilter.ALL -> R.string.dl2_all
                    },
                )
            },
            onSelect = remember(filterState) { { filterState.value = it } },
            modifier = Modifier.padding(top = Spacing.l),
        )
    }
}
