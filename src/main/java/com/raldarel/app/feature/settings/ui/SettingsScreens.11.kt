package com.raldarel.app.feature.settings.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.MsRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.Spacing
import java.io.File

@Composable
private fun StoragePage(back: () -> Unit, go: (String) -> Unit) {
    val ctx = LocalContext.current
    // Plain remember, so the cleared label resets when the page leaves composition or is
    // recreated.
    var cleared by remember { mutableStateOf(false) }
    MsScreen(stringResource(R.string.settings_storage), onBack = back) { pad ->
        Column(
            Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = Spacing.gutter),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            GroupedSection(null, rows = listOf(
                {
                    // Keyed on go, so the same click lambda is reused across recompositions until
                    // go changes.
                    MsRow(title = stringResource(R.string.dl_settings), value = stringResource(R.string.dl_destination_value),
                        icon = Icons.Filled.Folder, onClick = remember(go) { { go("downloads/settings") } })
                },
                {
                    MsRow(title = stringResource(R.string.settings_storage_usage),
                        icon = Icons.Filled.SdStorage)
                },
                {
                    MsRow(title = stringResource(R.string.lib_analytics),
                        icon = Icons.Filled.SdStorage,
                        onClick = remember(go) { { go("library/analytics") } })
                },
                {
                    MsRow(title = stringResource(R.string.storage_clear_cache),
                        value = stringResource(if (cleared) R.string.storage_cache_cleared else R.string.storage_clear_cache_sub),
                        icon = Icons.Filled.SdStorage,
                        onClick = remember(ctx) {
                            {
                                // Wipe the app's own cache subfolders
                                listOf("tool-output", "recovery-preview", "share", "image_cache").forEach {
                                    // Each named subfolder is removed with its contents. Other
                                    // files in the cache directory are left alone, and
                                    // deleteRecursively's result is not checked.
                                    File(ctx.cacheDir, it).deleteRecursively()
                                }
                                // Switches the row's subtitle to the cleared text. This flag is
                                // set after the loop whatever the deletions returned.
                                cleared = true
                            }
                        })
                },
            ))
        }
    }
}

@Composable
private fun PrivacyPage(back: () -> Unit, go: (String) -> Unit) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    // Recomposes whenever privacyOptionsRequired emits a new value.
    val privacyRequired by c.ads.privacyOptionsRequired.collectAsState()
    // Reads telemetry.enabled once on first composition. Later changes to it show here only if
    // this state is updated too.
    var usageStats by remember { mutableStateOf(c.telemetry.enabled) }
    MsScreen(stringResource(R.string.settings_privacy), onBack = back) { pad ->
        privacyPageContent(go, c, usageStats, privacyRequired, ctx, pad)
    }
}
