/*
 * Builds the downloads tab: a link card where a URL is typed, pasted or handed over and then
 * analysed, the analysis result with its download controls, a search and filter header, and the
 * list of download rows with pause, resume and retry buttons. Analysis runs in coroutines on the
 * screen's scope through the container's analyzer, and `analyzeInput` keeps a shared request
 * counter so only the newest request that still matches the field publishes a result or stops the
 * spinner. The state-flow variant of `DownloadsScreen` owns the mutable states and passes them to
 * `DownloadsScreenContent`, `analysisItem` and `AnalysisCard`, which write back into them. A
 * download request first asks for missing permissions and then hands off to `addDownload`, while
 * setting `sheetFor` shows `CompletedActionSheet`. Helpers turn statuses, byte counts and analyzer
 * errors into display text.
 */
package com.raldarel.app.feature.downloads.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.raldarel.app.AppContainer
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.FileNames
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.common.UrlValidator
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.database.DownloadStatus
import com.raldarel.app.core.datastore.AppSettings
import com.raldarel.app.core.ads.AdPlacements
import com.raldarel.app.core.ads.NativeAdCard
import com.raldarel.app.core.designsystem.ActionSheet
import com.raldarel.app.core.designsystem.BannerKind
import com.raldarel.app.core.designsystem.EmptyState
import com.raldarel.app.core.designsystem.IconBadge
import com.raldarel.app.core.designsystem.InfoBanner
import com.raldarel.app.core.designsystem.KeyValueRow
import com.raldarel.app.core.designsystem.Ms
import com.raldarel.app.core.designsystem.MsCard
import com.raldarel.app.core.designsystem.MsDivider
import com.raldarel.app.core.designsystem.MsPrimaryButton
import com.raldarel.app.core.designsystem.MsProgressBar
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.designsystem.MsSecondaryButton
import com.raldarel.app.core.designsystem.MsTextField
import com.raldarel.app.core.designsystem.MsTopBar
import com.raldarel.app.core.designsystem.SegmentedControl
import com.raldarel.app.core.designsystem.SheetAction
import com.raldarel.app.core.designsystem.Skeleton
import com.raldarel.app.core.designsystem.Spacing
import com.raldarel.app.core.designsystem.StatusPill
import com.raldarel.app.core.designsystem.SubtleHeader
import com.raldarel.app.core.permissions.MediaAccess
import com.raldarel.app.core.ui.errorText
import com.raldarel.app.core.ui.openWith
import com.raldarel.app.core.ui.shareUris
import com.raldarel.app.feature.downloads.data.Analysis
import com.raldarel.app.feature.downloads.data.AnalyzeError
import com.raldarel.app.feature.downloads.data.AnalyzeException
import com.raldarel.app.feature.downloads.data.DownloadAnalysis
import com.raldarel.app.feature.downloads.data.SocialLinks
import com.raldarel.app.navigation.Routes
import com.raldarel.app.navigation.tabBarClearance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

// Status checks for a download entry and the choice of an icon from a MIME type.

fun DownloadEntity.isActive(): Boolean =
    status == DownloadStatus.RUNNING || status == DownloadStatus.WAITING_NETWORK

/**
 * Paused entries count as queued. `statusLabel` lists seven statuses in an exhaustive `when`, so
 * `isActive`, `isQueued` and `isFailed` never overlap, and only COMPLETED is matched by none of
 * them.
 */
fun DownloadEntity.isQueued(): Boolean =
    status == DownloadStatus.QUEUED || status == DownloadStatus.PAUSED

/**
 * CANCELLED counts as failed. `DownloadRow` therefore offers retry for cancelled entries and hides
 * their progress bar, but it prints the error line only for FAILED.
 */
fun DownloadEntity.isFailed(): Boolean =
    status == DownloadStatus.FAILED || status == DownloadStatus.CANCELLED

/**
 * The checks run top to bottom and the first match wins. "image/png" gives the image icon and
 * "application/pdf" gives the article icon. "application/zip" and "application/x-zip-compressed"
 * both reach the `contains("zip")` branch and get the folder icon. A null type and any other type
 * get the generic file icon.
 */
@Composable
fun mimeIcon(mime: String?): ImageVector = when {
    mime == null -> Icons.Filled.InsertDriveFile
    mime.startsWith("image/") -> Icons.Filled.Image
    mime.startsWith("video/") -> Icons.Filled.Movie
    mime.startsWith("audio/") -> Icons.Filled.AudioFile
    mime == "application/pdf" -> Icons.Filled.Article
    mime.contains("zip") -> Icons.Filled.Folder
    else -> Icons.Filled.InsertDriveFile
}

// The URL analysis request and the search and settings action buttons.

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
    // Each call takes the next ticket from the shared counter. If request 3 is still waiting when
    // request 4 starts, the counter reads 4 when request 3 returns, so its result is dropped.
    val request = analysisRequest.intValue + 1
    analysisRequest.intValue = request
    // The spinner starts and the old result and error are cleared before the suspending call, so
    // the card never shows a stale result while it waits.
    analyzing.value = true
    error.value = null
    analysis.value = null
    try {
        // The stored choice is read at request time: the screen's settings state may not have
        // loaded yet when a shared URL is analysed on first composition.
        val result = c.analyzer.analyze(input, c.settings.current().allowCleartext)
        // Results of a superseded request or for changed input are dropped.
        if (request != analysisRequest.intValue || url.value != input) return
        // A successful result is stored as the analysis. A failure keeps the AnalyzeException's
        // own error, and any other throwable becomes a network error.
        result.fold(
            onSuccess = { analysis.value = it },
            onFailure = { error.value = (it as? AnalyzeException)?.error ?: AnalyzeError.Network },
        )
    } finally {
        // The `finally` block also runs after the early return and on exceptions. Only the newest
        // request clears the spinner, so an older one that finishes first cannot hide the loading
        // state of a newer one. If the text changed but this is still the newest request, the
        // spinner still stops and no result is shown.
        if (request == analysisRequest.intValue) analyzing.value = false
    }
}

/**
 * Starts `analyzeInput` on the given scope without waiting for it.
 */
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
    // The field text is captured before launching. `analyzeInput` compares it with the live field
    // when the result arrives, so any edit made during the request discards the result.
    val input = url.value
    scope.launch { analyzeInput(c, analysisRequest, analyzing, error, analysis, settings, url, input) }
}

@Composable
private fun RowScope.DownloadsHeaderActions(searching: MutableState<Boolean>, go: (String) -> Unit) {
    // Only flips the search flag. The query text is left as it is.
    IconButton(onClick = { searching.value = !searching.value }) {
        Icon(
            Icons.Filled.Search,
            contentDescription = stringResource(R.string.action_search),
        )
    }
    // Navigates with a literal route string rather than a `Routes` constant.
    IconButton(onClick = { go("downloads/settings") }) {
        Icon(
            Icons.Filled.Settings,
            contentDescription = stringResource(R.string.dl_settings),
        )
    }
}

/**
 * This variant receives the container and a one-shot pending URL as parameters. It keeps its state
 * in local delegated vars, wraps analyser results in `DownloadAnalysis`, and shows the list as
 * active and completed sections.
 */
@Composable
fun DownloadsScreen(
    c: AppContainer,
    go: (String) -> Unit,
    pendingUrl: String?,
    onPendingUrlConsumed: () -> Unit,
) {
    // The view model is built by its factory over the container. Its state supplies the settings
    // read below for `allowCleartext`, `pro` and `wifiOnly`.
    val vm: DownloadsViewModel = viewModel(factory = DownloadsViewModel.Factory(c))
    val settings by vm.state.collectAsState()
    // The list stays null until the downloads flow first emits. The `all?.let` block below is
    // skipped until then, so neither rows nor the empty state render before the first emission.
    val all by c.downloads.all.collectAsState(initial = null)
    val snackbar = remember { SnackbarHostState() }
    val clipboard = LocalClipboardManager.current

    var url by rememberSaveable { mutableStateOf("") }
    // The query, search and filter values are kept both as state objects and as delegates, because
    // `downloadsHeader` takes the MutableState objects themselves. They use `rememberSaveable` and
    // survive recreation. The analysis, error and spinner use plain `remember` and reset.
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    val searchingState = rememberSaveable { mutableStateOf(false) }
    var searching by searchingState
    val filterState = rememberSaveable { mutableStateOf(DlFilter.ALL) }
    val filter by filterState
    var analysis by remember { mutableStateOf<DownloadAnalysis?>(null) }
    var error by remember { mutableStateOf<AnalyzeError?>(null) }
    var analyzing by remember { mutableStateOf(false) }
    val sheetForState = remember { mutableStateOf<DownloadEntity?>(null) }
    val scope = rememberCoroutineScope()

    // The result callback is empty. The download path below continues whether or not the
    // permission is granted.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // Blank or whitespace-only input does nothing. The old result and error are cleared before the
    // request, so a stale result never shows beside the spinner. Any failure that is not an
    // AnalyzeException is shown as a network error. The analyzing flag is reset after either
    // outcome.
    val analyze: () -> Unit = {
        val target = url.trim()
        if (target.isNotBlank()) {
            analyzing = true
            error = null
            analysis = null
            scope.launch {
                // Each Analysis is wrapped in a DownloadAnalysis before `fold`, which is the type
                // this screen's result card reads.
                c.analyzer.analyze(target, settings.allowCleartext).map(::DownloadAnalysis).fold(
                    onSuccess = { analysis = it },
                    onFailure = { error = (it as? AnalyzeException)?.error ?: AnalyzeError.Network },
                )
                analyzing = false
            }
        }
    }

    // Take over a URL handed to this screen and analyze it.
    LaunchedEffect(pendingUrl) {
        // The callback runs before analysing so the caller can clear its pending value. The effect
        // is keyed on `pendingUrl`, so a later change to null restarts it, and this null check
        // makes that run do nothing.
        if (pendingUrl != null) {
            url = pendingUrl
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
                        Icon(
                            if (searching) Icons.Outlined.Close else Icons.Outlined.Search,
                            null,
                            tint = Ms.colors.textSecondary,
                        )
                    }
                    IconButton(onClick = { go(Routes.SETTINGS) }) {
                        Icon(
                            Icons.Outlined.Settings,
                            stringResource(R.string.settings_title),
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
                    // The check runs against the raw field text on every recomposition, so the
                    // notice appears as soon as the typed text matches and before any analysis.
                    if (SocialLinks.supported(url)) {
                        InfoBanner(
                            stringResource(R.string.dl_social_notice),
                            modifier = Modifier.padding(vertical = 6.dp),
                        )
                    }
                    // Each edit keeps at most 4096 characters and clears the result and the error.
                    // A result therefore never stays beside text it was not computed for.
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
                                // The clear button appears only while there is text. The paste
                                // button is always shown.
                                if (url.isNotEmpty()) {
                                    IconButton(onClick = { url = ""; analysis = null; error = null }) {
                                        Icon(Icons.Outlined.Close, null,
                                            tint = Ms.colors.textSecondary,
                                            modifier = Modifier.size(18.dp))
                                    }
                                }
                                // An empty clipboard leaves the field unchanged. Pasted text is
                                // capped but not trimmed here, and `analyze` trims it before the
                                // request.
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
                    // The button is enabled only for non-blank text. While a request runs it shows
                    // the loading state.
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
                        val context = LocalContext.current
                        analysis?.let { a ->
                            Spacer(Modifier.height(12.dp))
                            MsDivider()
                            Spacer(Modifier.height(12.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The 64 dp cropped thumbnail and its spacer appear only for a
                                // non-blank thumbnail URL, and the text column then takes the full
                                // width.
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
                                    // The subtitle joins the field URL's origin label with the
                                    // uploader using " · ". `listOfNotNull` drops a missing
                                    // uploader, so only the origin shows then.
                                    Text(
                                        listOfNotNull(UrlValidator.originLabel(url), a.uploader)
                                            .joinToString(" · "),
                                        color = Ms.colors.textSecondary,
                                        style = Ms.type.bodySmall,
                                    )
                                    // The duration comes in seconds and is multiplied by 1000
                                    // because `Formatters.duration` takes milliseconds, as in
                                    // `progressText`. For example, 90 s becomes 90000.
                                    a.durationSeconds?.let {
                                        Text(Formatters.duration(it * 1000),
                                            color = Ms.colors.textTertiary,
                                            style = Ms.type.bodySmall)
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            // At most four distinct quality labels are kept, in first-seen order,
                            // and formats without a label are skipped. For example, 1080p, 720p,
                            // 1080p, 480p, 360p, 240p gives 1080p, 720p, 480p, 360p.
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
                                text = stringResource(R.string.dl_download),
                                onClick = {
                                    when {
                                        // A live stream only gets a snackbar with a fixed English
                                        // message, and nothing is enqueued.
                                        a.liveByDesign -> {
                                            scope.launch {
                                                snackbar.showSnackbar("Live streams can't be saved")
                                            }
                                        }
                                        // Only the `pro` setting leads to an enqueue. If the
                                        // stream is not live and the user is not pro, the `when`
                                        // has no branch and the click does nothing.
                                        settings.pro -> {
                                            // POST_NOTIFICATIONS is a runtime permission from Android 13 on.
                                            if (Build.VERSION.SDK_INT >=
                                                Build.VERSION_CODES.TIRAMISU &&
                                                ContextCompat.checkSelfPermission(
                                                    context, Manifest.permission.POST_NOTIFICATIONS,
                                                ) != PackageManager.PERMISSION_GRANTED
                                            ) {
                                                // The permission request does not suspend. The
                                                // enqueue below starts at once, whatever the user
                                                // answers.
                                                permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                            }
                                            scope.launch {
                                                // The analysed file name is used as is, together
                                                // with the stored Wi-Fi-only setting and a null last
                                                // argument. When `enqueue` returns, the result and
                                                // the field are cleared, which collapses the card.
                                                c.downloads.enqueue(a.analysis, a.analysis.fileName, settings.wifiOnly, null)
                                                analysis = null
                                                url = ""
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Spacer(Modifier.height(8.dp))
                            // The secondary button plays the analysed address in the app's media
                            // viewer. When the analysis has no MIME type it falls back to
                            // "video/mp4".
                            MsSecondaryButton(
                                text = stringResource(R.string.action_play),
                                onClick = {
                                    // The app's own media viewer plays the analysed address.
                                    go(Routes.mediaViewer(Uri.parse(a.analysis.finalUrl), a.analysis.mimeType ?: "video/mp4"))
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                // The support note sits below the card, inside the same list item.
                Spacer(Modifier.height(Spacing.s))
                Text(
                    stringResource(R.string.dl_support_note),
                    color = Ms.colors.textSecondary,
                    style = Ms.type.bodySmall,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }

            // ── Filter bar ──
            item { downloadsHeader(searchingState, queryState, filterState, this) }

            // ── Grouped downloads ──
            all?.let { downloads ->
                val filtered = downloads.filter { d ->
                    query.isBlank() || d.fileName.contains(query, ignoreCase = true) ||
                        UrlValidator.originLabel(d.url).contains(query, ignoreCase = true)
                }
                // Everything that is not COMPLETED counts as active here, so queued, paused,
                // failed and cancelled entries all land in the active section.
                val active = filtered.filter { it.status != DownloadStatus.COMPLETED }
                val completed = filtered.filter { it.status == DownloadStatus.COMPLETED }
                // ALL yields two sections, active first and then completed. The other filters
                // yield a single section.
                val sections = when (filter) {
                    DlFilter.ACTIVE -> listOf(DlFilter.ACTIVE to active)
                    DlFilter.COMPLETED -> listOf(DlFilter.COMPLETED to completed)
                    DlFilter.ALL -> listOf(DlFilter.ACTIVE to active, DlFilter.COMPLETED to completed)
                }
                // The empty state appears only when every chosen section is empty. With the
                // COMPLETED filter and only running downloads, the empty state shows even though
                // the list is not empty.
                if (sections.all { it.second.isEmpty() }) {
                    item { EmptyState(stringResource(R.string.dl_empty_title), stringResource(R.string.dl_empty_body)) }
                }
                // Empty sections emit neither a header nor rows.
                sections.forEach { (sectionFilter, sectionItems) ->
                    if (sectionItems.isNotEmpty()) {
                        // Header keys combine "h" with the enum name, for example "hACTIVE" and
                        // "hCOMPLETED".
                        item(key = "h$sectionFilter") {
                            SubtleHeader(
                                text = stringResource(
                                    if (sectionFilter == DlFilter.COMPLETED) R.string.dl_completed else R.string.dl_active,
                                ),
                            )
                        }
                        // Rows are keyed by entity id, so a row keeps its item state when entries
                        // move between positions.
                        items(sectionItems, key = { it.id }) { entity ->
                            DownloadRow(entity, scope, c, DownloadItemClick(entity, go, sheetForState))
                        }
                        // Ad slot after the completed section.
                        if (sectionFilter == DlFilter.COMPLETED) {
                            // The ad item follows the completed rows only when that section has
                            // entries, under the COMPLETED or ALL filter.
                            item(key = "ad") { NativeAdCard(AdPlacements.DOWNLOADS_NATIVE) }
                        }
                    }
                }
            }
        }
    }
}

// Bottom sheet with the actions available for a completed download; dismisses itself when the file has no destination.
@Composable
private fun CompletedActionSheet(entity: DownloadEntity, go: (String) -> Unit, onDismiss: () -> Unit) {
    // The container's vault inbox is the only container field used here.
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    // An entry without a destination calls `onDismiss` and returns before composing anything. With
    // the state-flow screen, that clears `sheetFor`, so no sheet shows.
    val uri = entity.destinationUri?.let { Uri.parse(it) } ?: run { onDismiss(); return }
    val mime = entity.mimeType ?: "*/*"
    // Only images and videos count as media. Audio and other files open through `openWith`, and
    // they get no vault action.
    val isMedia = mime.startsWith("image/") || mime.startsWith("video/")
    val actions = buildList {
        add(SheetAction(Icons.Filled.PlayArrow, stringResource(R.string.action_open)) { completedActionOpen(isMedia, go, uri, mime, ctx) })
        add(SheetAction(Icons.Filled.Share, stringResource(R.string.action_share)) { completedActionShare(ctx, uri, mime) })
        add(SheetAction(Icons.Filled.DriveFileRenameOutline, stringResource(R.string.action_rename)) { completedActionRename(entity, go) })
        // Video and image files each get their own compress and convert tool routes. Other types
        // get neither.
        if (mime.startsWith("video/")) {
            add(SheetAction(Icons.Filled.Compress, stringResource(R.string.action_compress)) { completedActionCompressVideo(go, uri) })
            add(SheetAction(Icons.Filled.SwapHoriz, stringResource(R.string.action_convert)) { completedActionConvertVideo(go, uri) })
        } else if (mime.startsWith("image/")) {
            add(SheetAction(Icons.Filled.Compress, stringResource(R.string.action_compress)) { completedActionCompressPhoto(go, uri) })
            add(SheetAction(Icons.Filled.SwapHoriz, stringResource(R.string.action_convert)) { completedActionConvertPhoto(go, uri) })
        }
        // The single URI is written into the container's `vaultInbox` and replaces what was there.
        // Then the "vault" route opens.
        if (isMedia) add(SheetAction(Icons.Filled.Lock, stringResource(R.string.action_move_to_vault)) { c.vaultInbox.value = listOf(uri); go("vault") })
        add(SheetAction(Icons.Filled.Info, stringResource(R.string.action_details)) { completedActionDetails(entity, go) })
        // Delete is flagged destructive for the sheet.
        add(SheetAction(Icons.Filled.Delete, stringResource(R.string.action_delete), destructive = true) { completedActionDelete(entity, go) })
    }
    // The subtitle reuses `progressText`. For a completed entry that is only the file size.
    ActionSheet(title = entity.fileName, subtitle = progressText(entity), actions = actions, onDismiss = onDismiss)
}

// Click handlers of the completed-download action sheet, and the helper that
// turns an analysis error into the text shown to the user.

// Media files open in the in-app viewer; anything else is handed to another app.
private fun completedActionOpen(
    media: Boolean,
    go: (String) -> Unit,
    uri: Uri,
    mime: String,
    ctx: Context,
) {
    if (media) {
        go(Routes.mediaViewer(uri, mime))
    } else {
        openWith(ctx, uri, mime)
    }
}

/**
 * Shares the single URI with its MIME type, and the chooser title is the share action's string.
 */
private fun completedActionShare(ctx: Context, uri: Uri, mime: String) {
    shareUris(
        context = ctx,
        uris = listOf(uri),
        mime = mime,
        chooserTitle = ctx.getString(R.string.action_share),
    )
}

/**
 * Opens the details route for the entry's id.
 */
private fun completedActionDetails(download: DownloadEntity, go: (String) -> Unit) {
    go(Routes.downloadDetails(download.id))
}

/**
 * Each tool action opens `Routes.tool` with a fixed tool id and the file's URI.
 */
private fun completedActionCompressVideo(go: (String) -> Unit, uri: Uri) {
    go(Routes.tool("video_compress", uri))
}

private fun completedActionConvertVideo(go: (String) -> Unit, uri: Uri) {
    go(Routes.tool("video_convert", uri))
}

private fun completedActionCompressPhoto(go: (String) -> Unit, uri: Uri) {
    go(Routes.tool("photo_compress", uri))
}

private fun completedActionConvertPhoto(go: (String) -> Unit, uri: Uri) {
    go(Routes.tool("photo_convert", uri))
}

/**
 * Rename opens the same details route as Details. The sheet does not rename anything itself.
 */
private fun completedActionRename(download: DownloadEntity, go: (String) -> Unit) {
    go(Routes.downloadDetails(download.id))
}

/**
 * Delete also only opens the details route. The sheet does not remove anything itself.
 */
private fun completedActionDelete(download: DownloadEntity, go: (String) -> Unit) {
    go(Routes.downloadDetails(download.id))
}

/**
 * Maps each analyzer error to user text. For social errors the reason string is matched literally,
 * and any reason not listed falls back to the "unavailable" message.
 */
@Composable
private fun analyzeErrorText(error: AnalyzeError): String = when (error) {
    AnalyzeError.Network -> stringResource(R.string.err_network)
    AnalyzeError.InsecureRedirect -> stringResource(R.string.err_insecure_redirect)
    is AnalyzeError.Invalid -> stringResource(
        when (error.reason) {
            // EMPTY shares the malformed message. A blank field in the state-flow screen sets
            // EMPTY and so shows this text.
            UrlValidator.Reason.EMPTY,
            UrlValidator.Reason.MALFORMED,
            -> R.string.dl_err_malformed

            UrlValidator.Reason.UNSUPPORTED_SCHEME -> R.string.dl_err_scheme
            UrlValidator.Reason.CLEARTEXT_DISABLED -> R.string.dl_err_cleartext
            UrlValidator.Reason.PRIVATE_ADDRESS -> R.string.dl_err_private
            UrlValidator.Reason.CREDENTIALS_IN_URL -> R.string.dl_err_credentials
        }
    )
    is AnalyzeError.Http ->
        when (error.code) {
            // 401 and 403 share the "unauthorized" text, and 404 and 410 share "not found". Any
            // other code, for example 500, is put into the generic HTTP message.
            401, 403 -> stringResource(R.string.err_unauthorized)
            404, 410 -> stringResource(R.string.err_not_found)
            else -> stringResource(R.string.dl_err_http, error.code)
        }
    is AnalyzeError.Social ->
        stringResource(
            when (error.reason) {
                "protected_content", "login_required" -> R.string.dl_social_login
                "single_video_required", "live_not_supported", "unsupported_video" -> R.string.dl_social_limit
                "rate_limited", "busy" -> R.string.dl_social_busy
                "timed_out" -> R.string.dl_social_timeout
                else -> R.string.dl_social_unavailable
            }
        )
}

// The analysis card composable lays out a detected download: its file name, metadata rows,
// insecure or page warnings, the Wi-Fi only switch, the advanced SHA-256 field and the download button.
@Composable
private fun AnalysisCard(a: Analysis, defaultWifi: Boolean, onDownload: (name: String, wifiOnly: Boolean, expectedSha: String) -> Unit) {
    // The name and Wi-Fi states are keyed on the analysis, so a new result resets them to its file
    // name and the default. The advanced toggle and checksum use plain `remember` and keep their
    // values across analyses while the card stays composed.
    val nameState = remember(a) { mutableStateOf(a.fileName) }
    val wifiState = remember(a) { mutableStateOf(defaultWifi) }
    val advancedState = remember { mutableStateOf(false) }
    val shaState = remember { mutableStateOf("") }
    Column(Modifier.padding(top = Spacing.m)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(mimeIcon(a.mimeType), Ms.colors.lavender)
            Spacer(Modifier.width(12.dp))
            // The header shows the analysed file name, not the edited one, and it is cut to two
            // lines.
            Text(a.fileName, style = Ms.type.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        KeyValueRow(stringResource(R.string.dl_source), UrlValidator.originLabel(a.finalUrl))
        KeyValueRow(stringResource(R.string.meta_type), a.mimeType ?: stringResource(R.string.unknown))
        // A size of zero or less shows the "unknown size" text instead of a formatted byte count.
        KeyValueRow(
            stringResource(R.string.meta_size),
            if (a.sizeBytes > 0) Formatters.bytes(a.sizeBytes) else stringResource(R.string.dl_size_unknown)
        )
        KeyValueRow(
            stringResource(R.string.dl_resume),
            stringResource(if (a.supportsResume) R.string.dl_resume_yes else R.string.dl_resume_no)
        )
        // The insecure warning shows on its own and does not replace the kinds below.
        if (a.insecure) InfoBanner(stringResource(R.string.dl_insecure_warning), modifier = Modifier.padding(vertical = 6.dp), kind = BannerKind.WARNING)
        // Web pages and stream playlists get only a warning and no download form. Every other kind
        // gets the name field, Wi-Fi switch, advanced checksum and download button.
        when (a.kind) {
            Analysis.Kind.WEB_PAGE ->
                InfoBanner(stringResource(R.string.dl_web_page), modifier = Modifier.padding(vertical = 6.dp), kind = BannerKind.WARNING)
            Analysis.Kind.STREAM_PLAYLIST ->
                InfoBanner(stringResource(R.string.dl_stream_playlist), modifier = Modifier.padding(vertical = 6.dp), kind = BannerKind.WARNING)
            else -> {
                MsTextField(
                    value = nameValue(nameState),
                    onValueChange = remember(nameState) { { v: String -> setNameValue(nameState, v.take(200)) } },
                    label = stringResource(R.string.dl_file_name),
                    modifier = Modifier.padding(top = 8.dp),
                )
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.dl_wifi_only), style = Ms.type.bodyLarge, modifier = Modifier.weight(1f))
                    Switch(
                        checked = wifiValue(wifiState),
                        onCheckedChange = remember(wifiState) { { v: Boolean -> setWifiValue(wifiState, v) } },
                    )
                }
                // The toggle flips the advanced flag, which shows or hides the checksum field.
                TextButton(onClick = remember { { setAdvancedValue(advancedState, !advancedValue(advancedState)) } }) {
                    Text(stringResource(R.string.dl_advanced))
                }
                if (advancedValue(advancedState)) {
                    MsTextField(
                        value = shaValue(shaState),
                        onValueChange = remember { { v: String -> setShaValue(shaState, v.trim().take(64)) } },
                        label = stringResource(R.string.dl_sha256),
                        placeholder = stringResource(R.string.dl_sha256_hint),
                    )
                }
                Spacer(Modifier.height(8.dp))
                MsPrimaryButton(
                    text = stringResource(R.string.dl_download),
                    onClick = remember(onDownload, nameState, a, wifiState) {
                        { downloadRequested(onDownload, a, nameState, wifiState, shaState) }
                    },
                    icon = Icons.Filled.CloudDownload,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * These accessors only read or write `value`. Reading through them during composition still
 * subscribes the caller to the state.
 */
private fun nameValue(state: MutableState<String>): String = state.value

private fun setNameValue(state: MutableState<String>, s: String) { state.value = s }

private fun wifiValue(state: MutableState<Boolean>): Boolean = state.value

private fun setWifiValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun advancedValue(state: MutableState<Boolean>): Boolean = state.value

private fun setAdvancedValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun shaValue(state: MutableState<String>): String = state.value

private fun setShaValue(state: MutableState<String>, s: String) { state.value = s }

// A blank name falls back to the analysed one.
private fun downloadRequested(
    onDownload: (String, Boolean, String) -> Unit,
    a: Analysis,
    nameState: MutableState<String>,
    wifiState: MutableState<Boolean>,
    shaState: MutableState<String>,
) = onDownload(FileNames.sanitize(nameState.value, a.fileName), wifiState.value, shaState.value)


@Composable
fun statusLabel(e: DownloadEntity): Pair<String, Color> = when (e.status) {
    DownloadStatus.QUEUED -> stringResource(R.string.dl_status_queued) to Ms.colors.textSecondary
    DownloadStatus.RUNNING -> stringResource(R.string.dl_status_running) to Ms.colors.accent
    DownloadStatus.PAUSED -> stringResource(R.string.dl_status_paused) to Ms.colors.warning
    DownloadStatus.WAITING_NETWORK -> stringResource(
        if (e.wifiOnly) R.string.dl_status_wait_wifi else R.string.dl_status_wait_network,
    ) to Ms.colors.warning
    DownloadStatus.COMPLETED -> stringResource(R.string.dl_status_done) to Ms.colors.success
    DownloadStatus.FAILED -> stringResource(R.string.status_failed) to Ms.colors.error
    DownloadStatus.CANCELLED -> stringResource(R.string.dl_status_cancelled) to Ms.colors.textSecondary
}

@Composable
fun progressText(e: DownloadEntity): String {
    val parts = mutableListOf<String>()
    // A completed entry shows the larger of the total and the downloaded bytes. With a total of 0
    // and 5 MB downloaded, it shows 5 MB.
    if (e.status == DownloadStatus.COMPLETED) {
        parts += Formatters.bytes(e.totalBytes.coerceAtLeast(e.downloadedBytes))
    } else {
        // When the total is known, the text reads "downloaded of total". Otherwise only the
        // downloaded bytes appear.
        parts += if (e.totalBytes > 0) {
            stringResource(
                R.string.dl_progress_of,
                Formatters.bytes(e.downloadedBytes),
                Formatters.bytes(e.totalBytes),
            )
        } else {
            Formatters.bytes(e.downloadedBytes)
        }
        // Speed and remaining time appear only while running with a positive speed. The positive
        // check also keeps the division below away from zero.
        if (e.status == DownloadStatus.RUNNING && e.bytesPerSecond > 0) {
            parts += Formatters.speed(e.bytesPerSecond)
            if (e.totalBytes > 0) {
                // Remaining time in milliseconds.
                val remaining = (e.totalBytes - e.downloadedBytes) * 1000L / e.bytesPerSecond
                parts += stringResource(R.string.dl_eta, Formatters.duration(remaining))
            }
        }
    }
    return parts.joinToString(" · ")
}

@Composable
fun DownloadsScreen(
    go: (String) -> Unit,
    pendingUrl: MutableStateFlow<String?>,
) {
    val container = LocalAppContainer.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Default `AppSettings` stand in until the settings flow first emits.
    val settings = container.settings.settings.collectAsState(initial = AppSettings())
    val all by container.downloads.all.collectAsState(initial = null)

    val url = rememberSaveable { mutableStateOf("") }
    val analyzing = remember { mutableStateOf(false) }
    val analysis = remember { mutableStateOf<Analysis?>(null) }
    val error = remember { mutableStateOf<AnalyzeError?>(null) }
    val filter = rememberSaveable { mutableStateOf(DlFilter.ALL) }
    val sheetFor = remember { mutableStateOf<DownloadEntity?>(null) }
    val query = rememberSaveable { mutableStateOf("") }
    val searching = rememberSaveable { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    // Counts analysis requests so only the latest one publishes its result.
    val analysisRequest = remember { mutableIntStateOf(0) }

    // Picks up URLs parked in `pendingUrl`, analyzes them and clears the slot
    // after pickup so each one is handled once.
    LaunchedEffect(pendingUrl) {
        // A shared URL is taken only when the screen is idle: blank field, no request running, no
        // error and no result. Otherwise it is discarded. `collectLatest` cancels the handling of
        // an earlier value when a newer one arrives.
        pendingUrl.filterNotNull().collectLatest { shared ->
            if (url.value.isBlank() && !analyzing.value && error.value == null && analysis.value == null) {
                onUrlSubmitted(shared, pendingUrl, url, container, analysisRequest, analyzing, error, analysis, settings)
            }
            // The slot is cleared whether or not the URL was taken. Because a state flow skips
            // equal values, this reset also lets the same URL arrive twice in a row.
            pendingUrl.value = null
        }
    }

    // The launcher takes a permission array, and its result callback is empty.
    val permLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { }

    // A blank field gets the validator's own "empty" error without a request.
    val analyze: () -> Unit = {
        if (url.value.isBlank()) {
            error.value = AnalyzeError.Invalid(UrlValidator.Reason.EMPTY)
        } else {
            // Non-blank input goes to `launchAnalysis`, which uses the request counter.
            launchAnalysis(scope, url, container, analysisRequest, analyzing, error, analysis, settings)
        }
    }

    // The header actions toggle search and open the downloads settings route.
    MsScreen(
        title = stringResource(R.string.dl_title),
        snackbarHostState = snackbar,
        actions = { DownloadsHeaderActions(searching, go) },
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
            analyzing.value,
            snackbar,
            sheetFor,
        )
    }

    // The sheet is composed after the screen whenever `sheetFor` holds an entry. Dismissing it
    // clears that state.
    sheetFor.value?.let { CompletedActionSheet(entity = it, go = go, onDismiss = { sheetFor.value = null }) }
}

/**
 * The header shows these filters in its own listed order. Active covers every status except
 * COMPLETED.
 */
enum class DlFilter { ACTIVE, COMPLETED, ALL }

/** The list screen's body: the link card with its analysis, the search and filter header, and the rows. */
@Composable
private fun DownloadsScreenContent(
    padding: PaddingValues,
    url: MutableState<String>,
    analyze: () -> Unit,
    clipboard: ClipboardManager,
    settings: State<AppSettings>,
    container: AppContainer,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    filter: MutableState<DlFilter>,
    all: List<DownloadEntity>?,
    go: (String) -> Unit,
    analysis: MutableState<Analysis?>,
    error: MutableState<AnalyzeError?>,
    analyzing: Boolean,
    snackbar: SnackbarHostState,
    sheetFor: MutableState<DownloadEntity?>,
) {
    // The first item holds the link card. The second holds the search and filter header, followed
    // by a skeleton, the empty state or the rows.
    LazyColumn(
        modifier = Modifier.padding(padding).fillMaxSize(),
        contentPadding = PaddingValues(start = Spacing.gutter, end = Spacing.gutter, bottom = tabBarClearance),
    ) {
        item {
            MsCard(modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.dl_add_title), style = Ms.type.titleMedium)
                Spacer(Modifier.height(8.dp))
                if (SocialLinks.supported(url.value)) {
                    InfoBanner(stringResource(R.string.dl_social_notice), modifier = Modifier.padding(vertical = 6.dp))
                }
                MsTextField(
                    value = url.value,
                    onValueChange = { url.value = it.take(4096) },
                    placeholder = stringResource(R.string.dl_url_hint),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { onUrlKeyboardDone(url, analyze) }),
                    trailingIcon = { urlTrailingIcon(url, analysis, error, clipboard) },
                )
                Spacer(Modifier.height(8.dp))
                // The button has no enabled flag. Tapping it with a blank field shows the EMPTY
                // error from `analyze`.
                MsPrimaryButton(
                    text = stringResource(R.string.dl_analyze),
                    onClick = analyze,
                    modifier = Modifier.fillMaxWidth(),
                    loading = analyzing,
                )
                error.value?.let {
                    InfoBanner(analyzeErrorText(it), modifier = Modifier.padding(top = 8.dp), kind = BannerKind.ERROR)
                }
                AnimatedVisibility(visible = analysis.value != null) {
                    // The animated visibility scope is passed on explicitly.
                    analysisItem(analysis, settings, container, permLauncher, scope, url, snackbar, this)
                }
            }
        }
        item { downloadsHeader(searching, query, filter, this) }
        // Null means the downloads flow has not emitted yet, so placeholders show. An empty list
        // is different and leads to the empty state.
        if (all == null) {
            item { DownloadsSkeleton() }
        } else {
            // The query matches only file names here, ignoring case. A blank query matches
            // everything. Then the filter applies.
            val shown = all.filter { d ->
                (query.value.isBlank() || d.fileName.contains(query.value, ignoreCase = true)) &&
                    when (filter.value) {
                        DlFilter.ACTIVE -> d.status != DownloadStatus.COMPLETED
                        DlFilter.COMPLETED -> d.status == DownloadStatus.COMPLETED
                        DlFilter.ALL -> true
                    }
            }
            if (shown.isEmpty()) {
                item { EmptyState(stringResource(R.string.dl_empty_title), stringResource(R.string.dl_empty_body)) }
            }
            // Rows are keyed by entity id, and a click goes through `DownloadItemClick` with
            // `sheetFor`.
            items(shown, key = { it.id }) { entity ->
                DownloadRow(entity, scope, container, DownloadItemClick(entity, go, sheetFor))
            }
        }
    }
}


// The downloads screen's private helpers: the keyboard action for the URL field,
// the paste and clear icons, the analysis card item, the download request
// handling, and the search and filter header.
private fun KeyboardActionScope.onUrlKeyboardDone(
    urlState: MutableState<String>,
    analyze: () -> Unit,
) {
    // Blank text does nothing from the keyboard, whereas the Analyze button shows the EMPTY error
    // for it.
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
    // While the field has text, only the clear button shows, and it also resets the result and the
    // error. Paste appears only when the field is empty.
    if (urlState.value.isNotEmpty()) {
        IconButton(onClick = {
            urlState.value = ""
            analysisState.value = null
            errorState.value = null
        }) { Icon(Icons.Filled.Close, stringResource(R.string.action_clear)) }
    } else {
        IconButton(onClick = {
            // Cap pasted text at 4096 characters.
            clipboard.getText()?.let { urlState.value = it.text.trim().take(4096) }
        }) {
            Icon(
                Icons.Filled.ContentPaste,
                stringResource(R.string.action_paste),
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

@Composable
private fun analysisItem(
    analysisState: MutableState<Analysis?>,
    settingsState: State<AppSettings>,
    c: AppContainer,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    urlState: MutableState<String>,
    snackbar: SnackbarHostState,
    animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
    // Renders nothing when there is no analysis, which also covers the exit animation after a
    // reset.
    val a = analysisState.value ?: return
    // The default is read on every composition. `AnalysisCard` keys its Wi-Fi state on the
    // analysis, so a later settings change does not move the switch for the same result.
    val defaultWifi = settingsState.value.wifiOnly
    // The handler is rebuilt when the container, launcher, scope, analysis or URL state changes.
    // The snackbar and analysis state are captured as they are.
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
                        // Each filter's predicate ignores the element and makes one grant check
                        // for the whole group. A group is therefore requested in full or not at
                        // all.
                        !MediaAccess.legacyWriteGranted(
                            c.appContext
                        )
                    })
            // Permissions are requested only when something is missing. The result is ignored, and
            // `addDownload` starts at once without waiting for the answer.
            if (missing.isNotEmpty()) permLauncher.launch(missing.toTypedArray())
            scope.launch {
                // `addDownload` gets the edited name, the Wi-Fi choice, the checksum text, the
                // snackbar and the states it may reset.
                addDownload(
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
    // The search field shows only while searching. The segmented control is always shown.
    with(lazyItemScope) {
        if (searchingState.value) {
            MsTextField(
                value = queryState.value,
                onValueChange = remember(queryState) { { queryState.value = it } },
                label = stringResource(R.string.dl_search_hint),
                modifier = Modifier.padding(top = Spacing.m),
            )
        }
        // The options appear as Active, Completed, All. Selecting one writes to the shared filter
        // state, which the list reads.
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

@Composable
private fun DownloadsSkeleton() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Four placeholder cards stand in for rows while the list loads. Each has an icon square
        // and two bars at 60% and 35% width.
        repeat(4) {
            MsCard(onClick = null, modifier = Modifier.fillMaxWidth()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Skeleton(Modifier.size(40.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Skeleton(Modifier.fillMaxWidth(0.6f).height(14.dp))
                        Skeleton(Modifier.fillMaxWidth(0.35f).height(12.dp))
                    }
                }
            }
        }
    }
}

/**
 * Each row shows the type icon, the file name on one line, a status pill with the progress text, a
 * shortcut button and, when relevant, a progress bar or an error line.
 */
@Composable
private fun DownloadRow(
    entity: DownloadEntity,
    scope: CoroutineScope,
    container: AppContainer,
    onClick: () -> Unit,
) {
    MsCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(
                icon = mimeIcon(entity.mimeType),
                color = Ms.colors.lavender,
                size = 40.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    entity.fileName,
                    style = Ms.type.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val (label, color) = statusLabel(entity)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusPill(label, color)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        progressText(entity),
                        style = Ms.type.bodySmall,
                        color = Ms.colors.textSecondary,
                        maxLines = 1,
                    )
                }
            }
            // Pause / Resume / Retry shortcut.
            when {
                // Running, queued and waiting entries get pause. Paused entries get resume. Failed
                // and cancelled entries get retry. Completed entries get no button.
                entity.status == DownloadStatus.RUNNING ||
                    entity.status == DownloadStatus.QUEUED ||
                    entity.status == DownloadStatus.WAITING_NETWORK -> {
                    // Each button launches its call on the screen's scope with the entity id. The
                    // lambda is remembered against the scope, container and entity.
                    IconButton(onClick = remember(scope, container, entity) { { scope.launch { pauseDownload(container, entity.id) } } }) {
                        Icon(Icons.Outlined.Pause, contentDescription = stringResource(R.string.action_pause))
                    }
                }
                entity.status == DownloadStatus.PAUSED -> {
                    IconButton(onClick = remember(scope, container, entity) { { scope.launch { resumeDownload(container, entity.id) } } }) {
                        Icon(Icons.Outlined.PlayArrow, contentDescription = stringResource(R.string.action_resume))
                    }
                }
                entity.isFailed() -> {
                    IconButton(onClick = remember(scope, container, entity) { { scope.launch { retryDownload(container, entity.id) } } }) {
                        Icon(Icons.Outlined.Refresh, contentDescription = stringResource(R.string.action_retry))
                    }
                }
            }
        }

        // Completed, failed and cancelled entries show no bar. Queued, paused, running and waiting
        // ones do.
        if (entity.status != DownloadStatus.COMPLETED && !entity.isFailed()) {
            Spacer(Modifier.height(8.dp))
            val progress = when {
                // With a known total the bar is a fraction. For example, 25,000,000 of 100,000,000
                // bytes gives 0.25.
                entity.totalBytes > 0 -> entity.downloadedBytes.toFloat() / entity.totalBytes.toFloat()
                // An unknown total while running gives an indeterminate bar. An unknown total in
                // any other status shows an empty bar.
                entity.status == DownloadStatus.RUNNING -> null // indeterminate
                else -> 0f
            }
            MsProgressBar(progress = progress)
        }
        // The error line appears only for FAILED entries that have an error code. Cancelled
        // entries never show it.
        if (entity.status == DownloadStatus.FAILED && entity.errorCode != null) {
            Text(
                errorText(entity.errorCode),
                style = Ms.type.bodySmall,
                color = Ms.colors.error,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
