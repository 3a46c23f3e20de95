/*
 * Shows the vault's items full-screen in a horizontal pager that opens at the requested item.
 * Photos are decoded to bitmaps with pinch-zoom, and videos play through ExoPlayer reading from
 * the vault through a custom data source. The screen collects the vault item list, shows a spinner
 * while it is still null, and navigates back when it is empty. Top-bar actions always act on the
 * page currently shown. Three remembered booleans control the export re-authentication, details
 * and delete dialogs.
 */
package com.raldarel.app.feature.vault.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.common.Formatters
import com.raldarel.app.core.designsystem.ConfirmDialog
import com.raldarel.app.core.designsystem.KeyValueRow
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.feature.vault.data.VaultDataSource
import com.raldarel.app.feature.vault.data.VaultItem
import kotlinx.coroutines.launch

/** Swipeable full-screen viewer over the vault items, opened at [itemId]. */
@Composable
fun VaultViewerScreen(itemId: String, back: () -> Unit) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial value null means "not loaded yet", which is kept separate from an empty list so
    // a spinner can show instead of leaving the screen.
    val all by c.vault.items.collectAsState(null)

    // The early return draws only the spinner and skips the pager and dialogs until the list
    // arrives.
    val list = all ?: run {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // indexOfFirst gives -1 for an unknown id, and the clamp turns that into 0, so a missing item
    // opens on the first page.
    val start = list.indexOfFirst { it.id == itemId }.coerceAtLeast(0)
    // Calls back() from composition and returns, so an empty vault never reaches the pager.
    if (list.isEmpty()) { back(); return }

    // initialPage only counts when the state is first created, but the page-count lambda reads
    // list.size on each call, so the pager follows later list changes.
    val pager = rememberPagerState(initialPage = start) { list.size }
    // getOrNull covers a list that shrank under the pager; for example, with 5 items on page 4,
    // deleting one leaves 4 items, and nothing is drawn until the page index settles.
    val current = list.getOrNull(pager.currentPage) ?: return

    var info by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var reauth by remember { mutableStateOf(false) }

    MsScreen(
        title = current.meta.name,
        onBack = back,
        actions = {
            IconButton(onClick = { scope.launch { toggleFavorite(c, current) } }) {
                Icon(
                    if (current.favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    stringResource(R.string.action_favorite),
                )
            }
            IconButton(onClick = { scope.launch { shareItem(c, current, ctx) } }) {
                Icon(Icons.Default.Share, stringResource(R.string.action_share))
            }
            IconButton(onClick = { reauth = true }) {
                Icon(Icons.Default.FileDownload, stringResource(R.string.action_export))
            }
            IconButton(onClick = { info = true }) {
                Icon(Icons.Default.Info, stringResource(R.string.action_details))
            }
            IconButton(onClick = { confirmDelete = true }) {
                Icon(Icons.Default.Delete, stringResource(R.string.action_delete))
            }
        },
    ) { p ->
        HorizontalPager(
            state = pager, modifier = Modifier.padding(p).fillMaxSize().background(Color.Black),
            key = { list[it].id },
        ) { index ->
            val item = list[index]
            // Only the page matching currentPage is active, so videos on neighbouring,
            // pre-composed pages get paused.
            if (item.isVideo) VaultVideo(item, index == pager.currentPage)
            else VaultPhoto(item)
        }
    }

    // Export starts only from onVerified, and the flag is cleared first so the dialog closes
    // whatever the export does.
    if (reauth) ReauthDialog(onDismiss = { reauth = false }, onVerified = {
        reauth = false
        c.vaultTasks.exportToGallery(listOf(current.id))
    })

    if (info) {
        AlertDialog(
            onDismissRequest = { info = false },
            confirmButton = { TextButton({ info = false }) { Text(stringResource(R.string.action_close)) } },
            title = { Text(current.meta.name, maxLines = 2, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    KeyValueRow(stringResource(R.string.meta_type), current.meta.mime)
                    KeyValueRow(stringResource(R.string.meta_size), Formatters.bytes(current.meta.size))
                    // Dimensions are listed only when a positive width is recorded.
                    if (current.meta.width > 0)
                        KeyValueRow(stringResource(R.string.meta_dimensions), "${current.meta.width} × ${current.meta.height}")
                    if (current.isVideo)
                        KeyValueRow(stringResource(R.string.meta_duration), Formatters.duration(current.meta.durationMs))
                    KeyValueRow(stringResource(R.string.vault_meta_imported), Formatters.dateTime(current.importedAt))
                    KeyValueRow(stringResource(R.string.vault_meta_encryption), stringResource(R.string.vault_meta_encryption_value))
                    // Only the first 16 characters of the stored hash are shown, followed by an
                    // ellipsis.
                    KeyValueRow("SHA-256", current.meta.sha256.take(16) + "…")
                }
            },
        )
    }

    if (confirmDelete) {
        ConfirmDialog(
            title = stringResource(R.string.vault_delete_one_title),
            body = stringResource(R.string.vault_delete_body),
            confirmLabel = stringResource(R.string.action_delete),
            onConfirm = {
                confirmDelete = false
                scope.launch { trashItem(c, current, list, back) }
            },
            onDismiss = { confirmDelete = false },
            destructive = true,
        )
    }
}

/**
 * Loads the item's bitmap, shows a spinner while loading, and shows a retry button if the load
 * yields null. Once loaded, the image can be pinch-zoomed and panned through a graphics layer.
 */
@Composable
private fun VaultPhoto(item: VaultItem) {
    val repo = LocalAppContainer.current.vault
    // Both counters are keyed to item.id, so they reset when the page shows another item, and
    // bumping attempt restarts the load.
    var attempt by remember(item.id) { mutableIntStateOf(0) }
    var loading by remember(item.id) { mutableStateOf(true) }
    // produceState reruns whenever item.id or attempt changes; a null result leaves bmp null with
    // loading false, which selects the error branch.
    val bmp by produceState<Bitmap?>(null, item.id, attempt) {
        loading = true
        value = repo.image(item.id, 2048)
        loading = false
    }
    var scale by remember { mutableFloatStateOf(1f) }
    var tx by remember { mutableFloatStateOf(0f) }
    var ty by remember { mutableFloatStateOf(0f) }

    Box(Modifier.fillMaxSize(), Alignment.Center) {
        // Branch order matters: a loaded bitmap wins, then the spinner, and the error text appears
        // only when loading finished without a bitmap.
        when {
            bmp != null -> Image(
                bmp!!.asImageBitmap(), item.meta.name, Modifier.fillMaxSize()
                    .pointerInput(item.id) {
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(1f, 5f)
                            // Panning accumulates only while zoomed in; returning to scale 1
                            // recenters the image by zeroing both offsets.
                            if (scale > 1f) { tx += pan.x; ty += pan.y } else { tx = 0f; ty = 0f }
                        }
                    }
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        translationX = tx
                        translationY = ty
                    },
                contentScale = ContentScale.Fit,
            )
            loading -> CircularProgressIndicator()
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.err_decoder))
                TextButton(onClick = { attempt++ }) { Text(stringResource(R.string.action_retry)) }
            }
        }
    }
    // Recycles the bitmap held at disposal when the item changes or the page leaves composition.
    DisposableEffect(item.id) { onDispose { bmp?.recycle() } }
}

@Composable
private fun VaultVideo(item: VaultItem, active: Boolean) {
    val c = LocalAppContainer.current
    val ctx = LocalContext.current
    // Keying remember on item.id builds and prepares the player once per item rather than on each
    // recomposition.
    val player = remember(item.id) {
        ExoPlayer.Builder(ctx).build().apply {
            val factory = ProgressiveMediaSource.Factory(VaultDataSource.Factory(c.vault))
            setMediaSource(factory.createMediaSource(MediaItem.fromUri(Uri.parse("vault://item/${item.id}"))))
            prepare()
        }
    }
    DisposableEffect(item.id) { onDispose { player.release() } }
    // This runs on each recomposition, so swiping away from a playing video pauses it.
    if (!active) player.pause()
    AndroidView(
        factory = {
            PlayerView(it).apply {
                // The AndroidView factory runs once, so the player is attached only when the view
                // is created.
                this.player = player
                // Next and previous buttons are hidden because each player holds a single media
                // item.
                setShowNextButton(false); setShowPreviousButton(false)
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}
