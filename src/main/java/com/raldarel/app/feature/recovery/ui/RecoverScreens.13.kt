package com.raldarel.app.feature.recovery.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.database.RecoverySourceType
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsGap
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsSecondaryButton
import com.raldarel.app.core.designsystem.MsTopBar
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.designsystem.StatusPill
import com.raldarel.app.navigation.Routes
import com.raldarel.app.feature.recovery.data.Destination
import com.raldarel.app.feature.recovery.data.RestoreReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf

@Composable
fun RecoveryResultsScreen(
    c: AppContainer,
    go: (String) -> Unit,
    pop: () -> Unit,
    @Suppress("UNUSED_PARAMETER") filter: String,
) {
    // Results of the latest scan. Until the first emission the list is empty, so the empty state
    // shows briefly even when results exist.
    val latest = c.db.recovery().scans().collectAsStateWithLifecycle(emptyList()).value.firstOrNull()
    val all = remember(latest?.id) { latest?.let { c.db.recovery().results(it.id) } ?: flowOf(emptyList()) }
        .collectAsStateWithLifecycle(emptyList()).value
    // Selection holds result ids. It is matched against the current list at restore time, so ids
    // that have dropped out of the results are ignored.
    var selected by remember { mutableStateOf(setOf<Long>()) }
    var report by remember { mutableStateOf<RestoreReport?>(null) }
    var progress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var chooseDest by remember { mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // A cancelled picker returns a null uri and starts nothing. Otherwise this applies the same
    // selection filter as the Gallery path, so trash-drive entries are never sent to a Folder
    // restore either.
    val tree = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri -> uri?.let { startRestore(c, scope, all.filter { it.id in selected && it.sourceType != RecoverySourceType.MEDIASTORE_TRASH }, Destination.Folder(it), { progress = it }, { report = it; selected = emptySet() }) } }

    Scaffold(
        topBar = {
            MsTopBar(
                title = stringResource(R.string.tab_recover),
                onBack = pop,
            )
        },
        bottomBar = {
            if (selected.isNotEmpty()) {
                MsPrimaryButton(
                    text = stringResource(R.string.action_restore),
                    onClick = { chooseDest = true },
                    modifier = Modifier.fillMaxWidth().padding(Spacing.l),
                )
            }
        },
        containerColor = Ms.colors.background,
    ) { pad -> Column(Modifier.padding(pad).padding(horizontal = Spacing.gutter)) {
        when {
            all.isEmpty() -> EmptyState(
                icon = Icons.Filled.Search,
                title = stringResource(R.string.rec_none_title),
                body = stringResource(R.string.rec_none_body),
            )
            else -> {
                // Trash entries are still listed and can be ticked, but both restore paths filter
                // them out. They are restored from the scan's results screen.
                val trashCount = all.count { it.sourceType == RecoverySourceType.MEDIASTORE_TRASH }
                if (trashCount > 0) {
                    MsCard(Modifier.fillMaxWidth()) {
                        StatusPill(stringResource(R.string.ev_trashed), Ms.colors.accent)
                        MsGap(Spacing.s)
                        Text(
                            text = stringResource(R.string.ev_trashed_explain) + " ($trashCount items)",
                            color = Ms.colors.textPrimary,
                        )
                        MsGap(Spacing.s)
                        MsSecondaryButton(
                            text = stringResource(R.string.rec_src_trash),
                            onClick = { latest?.let { go(Routes.recoverResults(it.id)) } },
                        )
                    }
                    MsGap(Spacing.m)
                }
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    all.forEach { result ->
                        MsRow(
                            title = result.displayName,
                            subtitle = "${result.sourceType} · ${Formatters.bytes(result.size)}",
                            icon = if (result.mimeType.startsWith("video/")) Icons.Filled.VideoLibrary else Icons.Filled.Image,
                            trailing = {
                                Checkbox(
                                    checked = result.id in selected,
                                    onCheckedChange = { checked ->
                                        selected = if (checked) selected + result.id else selected - result.id
                                    },
                                )
                            },
                        )
                    }
                }
            }
        }
    } }

    // Determinate progress (processed, total) while a batch restore runs.
    val currentProgress = progress
    // The second > 0 check keeps the progress division from dividing by zero. Progress stays on
    // screen after a batch ends because nothing resets it to null.
    if (currentProgress != null && currentProgress.second > 0) {
        MsGap(Spacing.s)
        MsCard {
            Text(
                text = "Restoring ${currentProgress.first} of ${currentProgress.second}",
                color = Ms.colors.textPrimary,
            )
            MsGap(Spacing.xs)
            androidx.compose.material3.LinearProgressIndicator(
                progress = { (currentProgress.first.toFloat() / currentProgress.second.toFloat()).coerceIn(0f, 1f) },
                color = Ms.colors.accent,
                trackColor = Ms.colors.accent.copy(alpha = 0.18f),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // The report is cleared before navigating so the sheet does not reopen on return. The outputs
    // reach the Vault through vaultInbox, not through the route.
    report?.let { shown ->
        RestoreReportSheet(
            r = shown,
            onDone = { report = null },
            onVault = { outs ->
                report = null
                c.vaultInbox.value = outs
                go("vault")
            },
        )
    }

    // Confirm restores to the Gallery, and dismiss opens the folder picker. Both close the dialog
    // first, so it does not reappear over the picker or the report.
    if (chooseDest) {
        AlertDialog(
            onDismissRequest = { chooseDest = false },
            confirmButton = {
                TextButton(onClick = {
                    chooseDest = false
                    // Trash-drive entries are left out of batch restore.
                    startRestore(c, scope, all.filter { it.id in selected && it.sourceType != RecoverySourceType.MEDIASTORE_TRASH }, Destination.Gallery, { progress = it }, { report = it; selected = emptySet() })
                }) { Text(stringResource(R.string.rec_dest_gallery)) }
            },
            dismissButton = {
                TextButton(onClick = { chooseDest = false; tree.launch(null) }) {
                    Text(stringResource(R.string.rec_src_folder))
                }
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RestoreReportSheet(
    r: RestoreReport,
    onDone: () -> Unit,
    onVault: (List<Uri>) -> Unit,
) {
    // Work out which restored outputs can go to the Vault on Dispatchers.IO;
    // the Vault button only shows once the list is ready.
    val outputs = r.results.mapNotNull { it.output }
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Keyed on r, so a new report reruns the filter. Starting from an empty list keeps the Vault
    // button hidden until the filter finishes. Outputs with a null scheme or any scheme other than
    // file or content are dropped.
    val vaultableOutputs by androidx.compose.runtime.produceState<List<Uri>>(
        initialValue = emptyList(),
        r,
    ) {
        value = kotlinx.coroutines.withContext(Dispatchers.IO) {
            outputs.filter {
                val scheme = it.scheme?.lowercase()
                scheme == "file" || scheme == "content"
            }
        }
    }
    // Resolve a friendly name for the Folder destination off the UI thread.
    val destFolderName by androidx.compose.runtime.produceState<String?>(
        initialValue = null,
        r.destination,
    ) {
        // This is null for any destination that is not a Folder. It is also null until the lookup
        // returns, and in both cases the generic folder label below is shown.
        value = (r.destination as? Destination.Folder)?.let { folder ->
            kotlinx.coroutines.withContext(Dispatchers.IO) {
                DocumentFile.fromTreeUri(ctx, folder.tree)?.name
            }
        }
    }
    val savedTo = when (r.destination) {
        is Destination.Folder -> destFolderName ?: stringResource(com.raldarel.app.R.string.rec_src_folder)
        Destination.Gallery -> stringResource(com.raldarel.app.R.string.rec_dest_gallery)
        // A report with no destination is labelled as restored to the original location.
        null -> stringResource(com.raldarel.app.R.string.rec_dest_original)
    }
    val elevated = Ms.colors.backgroundElevated
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDone,
        sheetState = sheetState,
        containerColor = elevated,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.l),
        ) {
            Text(
                text = "Restored ${r.restored}",
                style = Ms.type.titleLarge,
            )
            if (r.failed > 0) {
                MsGap(Spacing.xs)
                Text(
                    text = "${r.failed} failed",
                    color = Ms.colors.warning,
                )
            }
            MsGap(Spacing.m)
            // Always say where the restored files ended up.
            Text(
                text = "Saved into: $savedTo",
                color = Ms.colors.textSecondary,
            )
            MsGap(Spacing.m)
            MsPrimaryButton(text = stringResource(R.string.action_done), onClick = onDone)
            MsGap(Spacing.s)
            // Only offer the Vault once the eligible outputs have been resolved.
            if (vaultableOutputs.isNotEmpty()) {
                MsSecondaryButton(
                    text = "Encrypt restored files in Vault",
                    onClick = { onVault(vaultableOutputs) },
                )
            }
        }
    }

}
