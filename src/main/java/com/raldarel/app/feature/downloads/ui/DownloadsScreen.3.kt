package com.raldarel.app.feature.downloads.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.raldarel.app.AppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.UrlValidator
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsDivider
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsSecondaryButton
import com.raldarel.app.core.designsystem.MsTextField
import com.raldarel.app.core.designsystem.MsTopBar
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.designsystem.SubtleHeader
import com.raldarel.app.feature.downloads.data.AnalyzeError
import com.raldarel.app.feature.downloads.data.DownloadAnalysis
import com.raldarel.app.feature.downloads.data.SocialLinks
import com.raldarel.app.navigation.Routes
import com.raldarel.app.navigation.tabBarClearance
import kotlinx.coroutines.launch

@Composable
fun DownloadsScreen(
    c: AppContainer,
    go: (String) -> Unit,
    pendingUrl: String?,
    onPendingUrlConsumed: () -> Unit,
) {
    // Of the view model's state, only the pro flag is read on this screen.
    val vm: DownloadsViewModel = viewModel(factory = DownloadsViewModel.Factory(c))
    val settings by vm.state.collectAsState()
    // The null initial value means "not loaded yet", as opposed to an empty list. While it is
    // null, the whole downloads section is skipped, so the empty state cannot flash before data
    // arrives.
    val all by c.downloadRepository.observeDownloads()
        .collectAsState(initial = null)
    val snackbar = remember { SnackbarHostState() }
    val clipboard = LocalClipboardManager.current

    // These four values survive recreation. The analysis, error, spinner and sheet target below
    // use plain remember, so they reset and the user analyzes again.
    var url by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    var searching by rememberSaveable { mutableStateOf(false) }
    var filter by rememberSaveable { mutableStateOf(DlFilter.ALL) }
    var analysis by remember { mutableStateOf<DownloadAnalysis?>(null) }
    var error by remember { mutableStateOf<AnalyzeError?>(null) }
    var analyzing by remember { mutableStateOf(false) }
    var sheetFor by remember { mutableStateOf<DownloadEntity?>(null) }
    val scope = rememberCoroutineScope()

    // The callback is empty, so the grant result never changes what the screen does.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // Blank or whitespace-only input does nothing. The old result and error are cleared before the
    // request, so a stale result never shows beside the spinner. Any failure that is not an
    // AnalyzeError is shown as AnalyzeError.Unknown. The analyzing flag is reset after either
    // outcome.
    val analyze: () -> Unit = {
        val target = url.trim()
        if (target.isNotBlank()) {
            analyzing = true
            error = null
            analysis = null
            scope.launch {
                c.downloadRepository.analyze(target).fold(
                    onSuccess = { analysis = it },
                    onFailure = { error = it as? AnalyzeError ?: AnalyzeError.Unknown },
                )
                analyzing = false
            }
        }
    }

    // Take over a URL handed to this screen and analyze it.
    LaunchedEffect(pendingUrl) {
        if (pendingUrl != null) {
            url = pendingUrl
            // The effect restarts whenever pendingUrl changes. Once the caller clears it, the
            // rerun sees null and does nothing. The analysis itself runs in the screen's coroutine
            // scope, not the effect's, so that restart does not cancel it.
            onPendingUrlConsumed()
            analyze()
        }
    }

    Scaffold(
            containerColor = Ms.colors.background,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            MsTopBar(
                title = stringResource(R.string.tab_downloads),
                actions = {
                    IconButton(onClick = { searching = !searching; if (!searching) query = "" }) {
                        // The icon shows what a tap will do: close while searching, search
                        // otherwise. Closing also clears the query, so the list is not filtered by
                        // text that is no longer visible.
                        Icon(
                            if (searching) Icons.Outlined.Close else Icons.Outlined.Search,
                            null,
                            tint = Ms.colors.textSecondary,
                        )
                    }
                    IconButton(onClick = { go(Routes.SETTINGS) }) {
                        Icon(
                            Icons.Outlined.Settings,
                            stringResource(R.string.settings),
                            tint = Ms.colors.textSecondary,
                        )
                    }
                },
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(start = Spacing.gutter, end = Spacing.gutter, bottom = tabBarClearance),
        ) {
            // ── Input card (always visible) ──
            item {
                MsCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        stringResource(R.string.dl_add_title),
                        style = Ms.type.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    // This is re-evaluated on every recomposition, so the notice appears or
                    // disappears as the URL is typed.
                    if (SocialLinks.supported(url)) {
                        InfoBanner(
                            stringResource(R.string.dl_social_notice),
                            modifier = Modifier.padding(vertical = 6.dp),
                        )
                    }
                    // Input is capped at 4096 characters. Any edit drops the current analysis and
                    // error, because they describe the previous URL.
                    MsTextField(
                        value = url,
                        onValueChange = { url = it.take(4096); analysis = null; error = null },
                        placeholder = stringResource(R.string.dl_url_hint),
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Go,
                        ),
                        keyboardActions = KeyboardActions(onGo = { if (url.isNotBlank()) analyze() }),
                        trailingIcon = {
                            Row {
                                // isNotEmpty is used here rather than isNotBlank, so the clear
                                // button also shows for whitespace-only input.
                                if (url.isNotEmpty()) {
                                    IconButton(onClick = { url = ""; analysis = null; error = null }) {
                                        Icon(Icons.Outlined.Close, null,
                                            tint = Ms.colors.textSecondary,
                                            modifier = Modifier.size(18.dp))
                                    }
                                }
                                // If the clipboard holds no text, nothing changes. Pasted text
                                // gets the same 4096 cap and reset as typed input.
                                IconButton(onClick = {
                                    clipboard.getText()?.text?.let {
                                        url = it.take(4096); analysis = null; error = null
                                    }
                                }) {
                                    Icon(Icons.Outlined.ContentPaste, null,
                                        tint = Ms.colors.textSecondary,
                                        modifier = Modifier.size(20.dp))
                                }
                            }
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                    // The button is enabled only for non-blank input. analyze also checks the
                    // trimmed text itself, because the keyboard Go action calls it directly.
                    MsPrimaryButton(
                        text = stringResource(R.string.dl_analyze),
                        onClick = analyze,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = url.isNotBlank(),
                        loading = analyzing,
                    )
                    error?.let {
                        InfoBanner(
                            analyzeErrorText(it),
                            modifier = Modifier.padding(top = 8.dp),
                            kind = BannerKind.ERROR,
                        )
                    }

                    // ── Analysis result (expands inside the input card) ──
                    AnimatedVisibility(visible = analysis != null) {
                        // The context is read here for the notification permission check in the
                        // save handler.
                        val context = LocalContext.current
                        // When analysis turns null, the exit animation still runs, but this block
                        // then draws nothing. The card collapses without showing the old result.
                        analysis?.let { a ->
                            Spacer(Modifier.height(12.dp))
                            MsDivider()
                            Spacer(Modifier.height(12.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The thumbnail and its spacer are skipped together, so the text
                                // column starts at the card edge when there is no image.
                                if (!a.thumbnailUrl.isNullOrBlank()) {
                                    AsyncImage(
                                        model = a.thumbnailUrl,
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier
                                            .size(64.dp)
                                            .clip(RoundedCornerShape(8.dp)),
                                    )
                                    Spacer(Modifier.width(12.dp))
                                }
                                Column(Modifier.weight(1f)) {
                                    Text(a.title, style = Ms.type.titleMedium)
                                    // This reads the current field text, which matches the
                                    // analyzed URL because any edit clears the analysis.
                                    // listOfNotNull drops a missing origin or uploader, so a null
                                    // uploader shows the origin alone, with no separator.
                                    Text(
                                        listOfNotNull(UrlValidator.originLabel(url), a.uploader)
                                            .joinToString(" · "),
                                        color = Ms.colors.textSecondary,
                                        style = Ms.type.bodySmall,
                                    )
                                    a.durationSeconds?.let {
                                        Text(formatDuration(it),
                                            color = Ms.colors.textTertiary,
                                            style = Ms.type.bodySmall)
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            // Formats without a quality label are skipped, duplicates collapse,
                            // and at most four chips are shown. For example, labels 720p, 720p,
                            // null and 1080p give two chips: 720p and 1080p.
                            val qualities = a.formats.mapNotNull { it.qualityLabel }
                                .distinct().take(4)
                            if (qualities.isNotEmpty()) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    qualities.forEach { q ->
                                        Box(
                                            Modifier
                                                .background(
                                                    Ms.colors.divider,
                                                    RoundedCornerShape(6.dp),
                                                )
                                                .padding(8.dp),
                                        ) {
                                            Text(q,
                                                style = Ms.type.bodySmall.copy(fontSize = 12.sp))
                                        }
                                    }
                                }
                            }
                            Spacer(Modifier.height(12.dp))
                            MsPrimaryButton(
                                text = stringResource(R.string.dl_save),
                                onClick = {
                                    when {
                                        // Live streams are checked first, so they are never
                                        // enqueued, even for pro users. When neither branch
                                        // matches, the tap does nothing.
                                        a.liveByDesign -> {
                                            scope.launch {
                                                snackbar.showSnackbar("Live streams can't be saved")
                                            }
                                        }
                                        settings.pro -> {
                                            // POST_NOTIFICATIONS is a runtime permission from Android 13 on.
                                            if (Build.VERSION.SDK_INT >=
                                                Build.VERSION_CODES.TIRAMISU &&
                                                ContextCompat.checkSelfPermission(
                                                    context, Manifest.permission.POST_NOTIFICATIONS,
                                                ) != PackageManager.PERMISSION_GRANTED
                                            ) {
                                                // The request is only started here, and its result
                                                // is ignored. The enqueue below runs straight away,
                                                // whatever the user answers.
                                                permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                            }
                                            scope.launch {
                                                // This uses the field's text at tap time. When both
                                                // calls return, analysis and url are cleared, which
                                                // collapses the result and empties the field.
                                                val req = c.downloadRepository.enqueue(url)
                                                c.downloadRepository.save(req)
                                                analysis = null
                                                url = ""
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Spacer(Modifier.height(8.dp))
                            MsSecondaryButton(
                                text = stringResource(R.string.dl_stream),
                                onClick = {
                                    scope.launch {
                                        // Wrapping the call in runCatching turns any failure into
                                        // a snackbar instead of letting it escape the coroutine.
                                        // The player title is the raw URL.
                                        runCatching {
                                            c.downloadRepository.resolveStream(url)
                                        }.fold(
                                            onSuccess = { r ->
                                                c.playerSession.setSource(r.streamUrl,
                                                    user = r.user, headers = r.headers,
                                                    title = url, live = r.live)
                                            },
                                            onFailure = {
                                                snackbar.showSnackbar("Can't open this video")
                                            },
                                        )
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(Spacing.s))
                Text(
                    stringResource(R.string.dl_support_note),
                    color = Ms.colors.textSecondary,
                    style = Ms.type.bodySmall,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }

            // ── Filter bar ──
            item { filterBar(this, query, filter, searching) }

            // ── Grouped downloads ──
            all?.let { downloads ->
                val filtered = downloads.filter { d ->
                    query.isBlank() || d.fileName.contains(query, ignoreCase = true) ||
                        UrlValidator.originLabel(d.url).contains(query, ignoreCase = true)
                }
                // Every status other than COMPLETED counts as active.
                val active = filtered.filter { it.status != DownloadStatus.COMPLETED }
                val completed = filtered.filter { it.status == DownloadStatus.COMPLETED }
                // ALL shows the active section first, then the completed one.
                val sections = when (filter) {
                    DlFilter.ACTIVE -> listOf(DlFilter.ACTIVE to active)
                    DlFilter.COMPLETED -> listOf(DlFilter.COMPLETED to completed)
                    DlFilter.ALL -> listOf(DlFilter.ACTIVE to active, DlFilter.COMPLETED to completed)
                }
                // The empty state shows when every shown section is empty, including when the
                // search query filters everything out.
                if (sections.all { it.second.isEmpty() }) {
                    item { emptyState() }
                }
                sections.forEach { (sectionFilter, sectionItems) ->
                    if (sectionItems.isNotEmpty()) {
                        // The prefix gives each section header its own stable key, separate from
                        // the row keys.
                        item(key = "h$sectionFilter") {
                            SubtleHeader(
                                text = stringResource(
                                    if (sectionFilter == DlFilter.COMPLETED) R.string.dl_completed else R.string.dl_active,
                                ),
                            )
                        }
                        // Rows are keyed by id, so an item keeps its row state when the list
                        // reorders or other items change.
                        items(sectionItems, key = { it.id }) { entity ->
                            downloadItem(entity, go, onOpenSheet = { sheetFor = entity })
                        }
                        // Ad slot after the completed section.
                        if (sectionFilter == DlFilter.COMPLETED) {
                            // This is added only after a non-empty completed section. COMPLETED
                            // appears at most once in sections, so the fixed "ad" key stays
                            // unique.
                            item(key = "ad") { adSlot() }
                        }
                    }
                }
            }
        }
    }
}
