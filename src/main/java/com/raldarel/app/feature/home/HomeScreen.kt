/*
 * Builds the Home tab as a lazy list from four inputs: the app container's settings, recent
 * operations, the vault session flag and a storage snapshot loaded once. These become a header,
 * feature cards, pinned quick tools, an ad banner and a recent-activity list. Navigation leaves
 * through two callbacks: go takes a route and goTab takes a bottom-tab name. Until a flow emits,
 * its section stays blank or shows a placeholder. Local state drives two overlays: the quick-tool
 * reorder dialog, which saves through the settings store, and the update sheet, which a launched
 * effect opens from the update state and the remote update prompt.
 */
package com.raldarel.app.feature.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PhotoSizeSelectLarge
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.ads.AdPlacements
import com.raldarel.app.core.ads.BannerAd
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.database.OperationEntity
import com.raldarel.app.core.database.OperationType
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.core.designsystem.BrandMark
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.GroupedSection
import com.raldarel.app.core.designsystem.IconBadge
import com.raldarel.app.core.designsystem.LargeTitle
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.SectionHeader
import com.raldarel.app.core.designsystem.Skeleton
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.designsystem.StatusPill
import com.raldarel.app.core.designsystem.StorageSummary
import com.raldarel.app.core.remoteconfig.UpdatePrompt
import com.raldarel.app.core.storage.StorageInfo
import com.raldarel.app.core.update.AppUpdates
import com.raldarel.app.core.update.UpdateSheet
import com.raldarel.app.navigation.Routes
import com.raldarel.app.navigation.tabBarClearance
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Tools a user may pin to Home.
val quickToolCatalog = listOf(
    QuickTool("video_compress", R.string.tool_video_compress, Icons.Filled.Compress, { Ms.colors.accent }, Routes.tool("video_compress")),
    QuickTool("photo_compress", R.string.tool_photo_compress, Icons.Filled.PhotoSizeSelectLarge, { Ms.colors.accent }, Routes.tool("photo_compress")),
    QuickTool("duplicates", R.string.tool_duplicates, Icons.Filled.ContentCopy, { Ms.colors.accent }, Routes.duplicates()),
    QuickTool("audio_extract", R.string.tool_audio_extract, Icons.Filled.AudioFile, { Ms.colors.accent }, Routes.tool("audio_extract")),
    QuickTool("video_convert", R.string.tool_video_convert, Icons.Filled.SwapHoriz, { Ms.colors.accent }, Routes.tool("video_convert")),
    QuickTool("video_trim", R.string.tool_video_trim, Icons.Filled.ContentCut, { Ms.colors.accent }, Routes.tool("video_trim")),
)

/**
 * Reads every source once at the top so each list item recomposes from the same snapshot of
 * settings, operations and vault state.
 */
@Composable
fun HomeScreen(go: (String) -> Unit, goTab: (String) -> Unit) {
    val c = LocalAppContainer.current
    // Until the settings flow emits, a default AppSettings with onboardingDone set stands in, so
    // the quick-tools row and the activity filter work from the first frame.
    val settings by c.settings.settings.collectAsState(AppSettings(onboardingDone = true))
    // Starting at null rather than an empty list lets the recent section tell "not loaded yet"
    // (draw nothing) apart from "loaded and empty" (draw the empty state).
    val ops by c.db.operations().recent(20).collectAsState(initial = null)
    val vaultUnlocked by c.session.unlocked.collectAsState()
    // produceState is keyed on the container, so the storage query runs once per container rather
    // than on every recomposition. The value stays null until it finishes.
    val storage by produceState<StorageInfo?>(null, c) {
        // The storage lookup is moved to the IO dispatcher so it does not block the main thread
        // while Home is drawn.
        value = withContext(Dispatchers.IO) { loadStorageInfo(c) }
    }
    // Opens the quick-tools editor. The dialog is drawn after the LazyColumn and closes by setting
    // this back to false.
    var editTools by remember { mutableStateOf(false) }

    // Safe-drawing insets keep the content clear of system bars, and the bottom padding keeps the
    // last row above the tab bar.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Ms.colors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentPadding = PaddingValues(start = Spacing.gutter, end = Spacing.gutter, bottom = tabBarClearance),
    ) {
        // Header: brand, privacy signal and settings, then the storage summary.
        item {
            // The weighted Spacer takes all leftover width, which pushes the settings button to
            // the far end of the row.
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                BrandMark(size = 28.dp)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.app_name), color = Ms.colors.textPrimary, style = Ms.type.titleMedium)
                Spacer(Modifier.width(10.dp))
                PrivacyDot(vaultUnlocked)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { go("settings") }) { Icon(Icons.Outlined.Settings, contentDescription = null) }
            }
            Spacer(Modifier.height(Spacing.m))

            // Storage summary, or a placeholder while it loads.
            LargeTitle(stringResource(R.string.home2_title), subtitle = stringResource(R.string.home2_subtitle))
            // A null snapshot means the IO load has not returned. A 120dp skeleton holds the space
            // so the cards below do not jump when the summary arrives.
            storage?.let { info ->
                StorageSummary(
                    usedLabel = stringResource(R.string.home2_storage_used, Formatters.bytes(info.usedBytes)),
                    freeLabel = stringResource(R.string.home2_storage_free, Formatters.bytes(info.freeBytes), Formatters.bytes(info.totalBytes)),
                    fraction = info.usedFraction,
                    title = stringResource(R.string.home_storage_title),
                    onClick = { go("library/analytics") },
                    caption = stringResource(R.string.home_storage_scope),
                )
            } ?: Skeleton(Modifier.fillMaxWidth().height(120.dp))
        }

        item { Spacer(Modifier.height(Spacing.m)) }

        // Feature cards: recover, downloads, vault and media library.
        item {
            Spacer(Modifier.height(Spacing.m))
            // Each card gets weight 1f, so the two cards in a row split its width equally after
            // the 12dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                FeatureCard(
                    Icons.Outlined.Restore, Ms.colors.accent, R.string.home_card_recover,
                    R.string.home_card_recover_sub, Modifier.weight(1f),
                ) { goTab("recover") }
                FeatureCard(
                    Icons.Outlined.CloudDownload, Ms.colors.accent, R.string.home_card_downloads,
                    R.string.home_card_downloads_sub, Modifier.weight(1f),
                ) { goTab("downloads") }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The vault card uses the security colour only in dark theme. In light theme it
                // matches the other cards' accent.
                FeatureCard(
                    Icons.Outlined.Lock, if (Ms.colors.isDark) Ms.colors.security else Ms.colors.accent,
                    R.string.home_card_vault, R.string.home_card_vault_sub, Modifier.weight(1f),
                ) { goTab("vault") }
                FeatureCard(
                    Icons.Outlined.PhotoLibrary, Ms.colors.accent, R.string.home_card_media,
                    R.string.home_card_media_sub, Modifier.weight(1f),
                ) { go(Routes.library()) }
            }
        }

        // Quick tools: the user's pinned tools, at most four, in the saved order.
        item {
            SectionHeader(stringResource(R.string.home_quick_tools), action = { TextButton(onClick = { editTools = true }) { Text(stringResource(R.string.action_edit)) } })
            // Saved keys are mapped to catalog entries in saved order, and mapNotNull drops keys
            // the catalog lacks. For example, ["video_trim", "x", "duplicates", "photo_compress",
            // "audio_extract"] yields trim, duplicates, photo compress and audio extract: "x" is
            // dropped and take(4) stops there.
            val tools = settings.quickTools.mapNotNull { k -> quickToolCatalog.firstOrNull { it.key == k } }.take(4)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Every tile has weight 1f, so with fewer than four pinned tools each tile grows
                // wider rather than leaving empty slots.
                tools.forEach { tool ->
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                            .clickable { go(tool.route) }.padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        IconBadge(tool.icon, Ms.colors.accent, size = 48.dp)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            stringResource(tool.label), color = Ms.colors.textPrimary,
                            style = Ms.type.labelMedium, maxLines = 2,
                            overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }

        // The banner sits in its own item with top padding so it does not change the spacing of
        // the sections around it.
        item { BannerAd(AdPlacements.HOME_BANNER, Modifier.padding(top = Spacing.m)) }

        item { Spacer(Modifier.height(Spacing.xl)) }

        // Recent activity; sensitive entries only when vault activity is shown.
        item {
            // The see-all button opens the full history route. This header is drawn even before
            // any operations load.
            SectionHeader(stringResource(R.string.home_recent), action = { TextButton(onClick = { go("history") }) { Text(stringResource(R.string.action_see_all)) } })
        }
        // Filtering happens before take(6), so hidden entries do not use slots. If the first 3 of
        // 20 loaded operations are sensitive and vault activity is hidden, entries 4 through 9 are
        // shown.
        val recent = ops?.filter { !it.sensitive || settings.showVaultActivity }?.take(6)
        // The null branch adds no item at all, which keeps the list blank until the operations
        // query first emits.
        when {
            recent == null -> Unit
            recent.isEmpty() -> item {
                EmptyState(stringResource(R.string.home_recent_empty_title), stringResource(R.string.home_recent_empty_body), Modifier.padding(top = 4.dp))
            }
            else -> item {
                // Each operation becomes a composable lambda for GroupedSection. grouped = true
                // makes OperationRow draw a bare padded row instead of its own card.
                GroupedSection(null, rows = recent.map { op -> @Composable {
                    OperationRow(op, grouped = true)
                } })
            }
        }
    }

    // The editor receives the current saved order. It keeps its own copy, so nothing on Home
    // changes until that copy is saved.
    if (editTools) {
        QuickToolsEditor(current = settings.quickTools, onDismiss = { editTools = false })
    }

    val updateState by c.updates.state.collectAsState()
    var showUpdate by remember { mutableStateOf(false) }
    val remote by c.remoteConfig.config.collectAsState()
    // The result callback is empty: the launcher exists only so the immediate update flow can
    // start its intent sender from this screen.
    val immediateLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { }
    // The effect restarts whenever the update state or the remote config changes, so a late config
    // fetch can still open the sheet or start an immediate update.
    LaunchedEffect(updateState, remote) {
        // Remote config decides how an available update is offered; without it,
        // the sheet is shown for an available or downloaded update.
        val available = updateState is AppUpdates.State.Available
        // The container is asked for a prompt only once remote config has loaded. Before that,
        // prompt is null and the fallback branch decides.
        val prompt = if (remote != null) c.remoteConfig.updatePrompt() else null
        when (prompt) {
            is UpdatePrompt.Required -> {
                // A required update starts the immediate flow when the updater allows it.
                // Otherwise it falls back to the sheet, unless the user already dismissed it this
                // session.
                if (available && c.updates.immediateAllowed()) {
                    c.updates.startImmediate(immediateLauncher)
                } else if (available && !c.updates.dismissedThisSession) {
                    showUpdate = true
                }
            }
            is UpdatePrompt.Recommended -> {
                if (available && !c.updates.dismissedThisSession) {
                    showUpdate = true
                    // The remote store is told the recommended prompt was shown, but only on the
                    // path that actually opened the sheet.
                    c.remoteConfig.markUpdatePromptShown()
                }
            }
            UpdatePrompt.None -> {
                // With no prompt configured, only an already downloaded update opens the sheet. A
                // merely available one stays silent.
                if (updateState is AppUpdates.State.Downloaded && !c.updates.dismissedThisSession) showUpdate = true
            }
            null -> {
                // Without remote config, either an available or a downloaded update opens the
                // sheet, still subject to the session dismissal flag.
                if ((available || updateState is AppUpdates.State.Downloaded) && !c.updates.dismissedThisSession) showUpdate = true
            }
        }
    }
    if (showUpdate) {
        // Dismissing sets the session flag, so later restarts of the effect above take the
        // no-sheet path for the rest of the session.
        UpdateSheet(
            onDismiss = { showUpdate = false; c.updates.dismissedThisSession = true },
            false,
        )
    }
}

/**
 * Picks a greeting from the hour, captured once with remember so it does not change while shown.
 * Hour 9 gives morning, 14 gives afternoon, and 18 or 3 fall to evening.
 */
@Composable
private fun greeting(): String {
    val hour = remember { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
    return stringResource(
        when (hour) { in 5..11 -> R.string.home_greeting_morning; in 12..17 -> R.string.home_greeting_afternoon; else -> R.string.home_greeting_evening }
    )
}

/**
 * Draws one fixed-size navigation card: the icon at the top and the title and subtitle at the
 * bottom.
 */
@Composable
private fun FeatureCard(
    icon: ImageVector, tint: Color, title: Int, sub: Int, modifier: Modifier, onClick: () -> Unit,
) {
    // A fixed 132dp height keeps cards in the same row equal, whatever the length of their text.
    MsCard(modifier.height(132.dp), corner = 20.dp, onClick = onClick) {
        Icon(icon, null, Modifier.size(26.dp), tint)
        // The weighted Spacer fills the card's spare height, pinning the text to the bottom edge.
        Spacer(Modifier.weight(1f))
        Text(stringResource(title), color = Ms.colors.textPrimary, style = Ms.type.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(stringResource(sub), color = Ms.colors.textSecondary, style = Ms.type.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Draws one history entry. The operation type chooses the icon, tint and title wording, and
 * grouped chooses between a bare row and a standalone card.
 */
@Composable
fun OperationRow(op: OperationEntity, grouped: Boolean = false) {
    // Vault and backup operations share the shield, and delete and duplicate cleanup share the
    // copy icon. Every other type gets the compress icon in the success colour.
    val (icon, color) = when (op.type) {
        OperationType.DOWNLOAD -> Icons.Filled.CloudDownload to Ms.colors.lavender
        OperationType.RECOVERY_RESTORE -> Icons.Filled.Restore to Ms.colors.accent
        OperationType.VAULT_IMPORT, OperationType.VAULT_EXPORT,
        OperationType.BACKUP_CREATE, OperationType.BACKUP_RESTORE -> Icons.Filled.Shield to Ms.colors.security
        OperationType.DELETE, OperationType.DUPLICATE_CLEANUP -> Icons.Filled.ContentCopy to Ms.colors.warning
        else -> Icons.Filled.Compress to Ms.colors.success
    }
    // This when has no else branch, so it must name every operation type; a new type needs its own
    // branch here.
    val title = when (op.type) {
        OperationType.COMPRESSION -> stringResource(R.string.op_compressed, op.title)
        OperationType.CONVERSION -> stringResource(R.string.op_converted, op.title)
        OperationType.TRIM -> stringResource(R.string.op_trimmed, op.title)
        OperationType.AUDIO_EXTRACT -> stringResource(R.string.op_audio, op.title)
        OperationType.GIF -> stringResource(R.string.op_gif, op.title)
        OperationType.PHOTO_COMPRESS -> stringResource(R.string.op_photo, op.title)
        // Count-based types pass successCount twice: once to pick the plural form and once as the
        // number shown in the text.
        OperationType.RECOVERY_RESTORE -> pluralStringResource(R.plurals.op_recovered, op.successCount, op.successCount)
        OperationType.DOWNLOAD -> stringResource(R.string.op_download, op.title)
        OperationType.VAULT_IMPORT -> pluralStringResource(R.plurals.op_vault_import, op.successCount, op.successCount)
        OperationType.VAULT_EXPORT -> pluralStringResource(R.plurals.op_vault_export, op.successCount, op.successCount)
        OperationType.BACKUP_CREATE -> pluralStringResource(R.plurals.op_backup_create, op.successCount, op.successCount)
        OperationType.BACKUP_RESTORE -> pluralStringResource(R.plurals.op_backup_restore, op.successCount, op.successCount)
        OperationType.DUPLICATE_CLEANUP -> pluralStringResource(R.plurals.op_deleted, op.successCount, op.successCount)
        OperationType.DELETE -> pluralStringResource(R.plurals.op_deleted, op.successCount, op.successCount)
    }
    // The row body is built once and reused by both layouts below. Only the padding differs: 16 by
    // 12dp when grouped, none inside a card.
    val body: @Composable () -> Unit = {
        Row(
            Modifier.padding(if (grouped) PaddingValues(horizontal = 16.dp, vertical = 12.dp) else PaddingValues(0.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBadge(icon, color, size = 34.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Ms.colors.textPrimary, style = Ms.type.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle is the formatted date, plus the size when bytes is above zero. An
                // operation of 0 bytes shows only the date, while one with bytes shows "date ·
                // size".
                Text(
                    listOf(Formatters.dateTime(op.timestamp)).let { if (op.bytes > 0) it + Formatters.bytes(op.bytes) else it }.joinToString(" · "),
                    color = Ms.colors.textSecondary, style = Ms.type.bodySmall,
                )
            }
            // A red pill with the plural failure count appears only when at least one item failed.
            // Otherwise the row ends at the text column.
            if (op.failureCount > 0) StatusPill(pluralStringResource(R.plurals.op_failed, op.failureCount, op.failureCount), Ms.colors.error)
        }
    }
    // Grouped rows go straight into the caller's section. Otherwise the body is wrapped in a
    // full-width card with 12dp padding.
    if (grouped) body() else MsCard(Modifier.fillMaxWidth(), corner = 18.dp, contentPadding = PaddingValues(12.dp), content = { body() })
}

/**
 * Draws the header status chip: a warning tint and the unlocked text while the vault is unlocked,
 * otherwise the success tint and the on-device text.
 */
@Composable
private fun PrivacyDot(vaultUnlocked: Boolean) {
    val tint = if (vaultUnlocked) Ms.colors.warning else Ms.colors.success
    // The fully rounded background uses the same tint at 10% alpha, so the chip and its dot always
    // share one colour.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(tint.copy(alpha = 0.1f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(tint))
        Spacer(Modifier.width(5.dp))
        Text(
            stringResource(if (vaultUnlocked) R.string.home_vault_unlocked else R.string.home_privacy_on_device),
            color = Ms.colors.textSecondary, style = Ms.type.labelSmall,
        )
    }
}

/** Reorders the tools pinned to Home and saves the new order on confirm. */
@Composable
private fun QuickToolsEditor(current: List<String>, onDismiss: () -> Unit) {
    val settings = LocalAppContainer.current.settings
    val scope = rememberCoroutineScope()
    // remember with no key copies the list on the first composition only. Moves edit this copy,
    // and the saved setting is untouched until confirm.
    val order = remember { current.toMutableStateList() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                // Dismissed once saved: leaving the composition cancels this scope.
                scope.launch { saveQuickTools(settings, order); onDismiss() }
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(stringResource(R.string.home_quick_tools)) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // The dialog only reorders the keys it was given. Tools cannot be added or removed
                // here.
                order.forEachIndexed { index, key ->
                    val tool = quickToolCatalog.first { it.key == key }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(tool.label), Modifier.weight(1f), style = Ms.type.bodyLarge)
                        // Moving up removes the key and reinserts it one slot earlier: from [a, b,
                        // c], moving c gives [a, b], then [a, c, b]. The guard and enabled both
                        // keep the first row from moving.
                        IconButton(
                            onClick = { if (index > 0) { order.removeAt(index); order.add(index - 1, key) } },
                            enabled = index > 0,
                        ) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null) }
                        // Moving down reinserts one slot later: from [a, b, c], moving a gives [b,
                        // c], then [b, a, c]. The button is disabled on the last row.
                        IconButton(
                            onClick = { if (index < order.lastIndex) { order.removeAt(index); order.add(index + 1, key) } },
                            enabled = index < order.lastIndex,
                        ) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null) }
                    }
                }
            }
        },
    )
}
