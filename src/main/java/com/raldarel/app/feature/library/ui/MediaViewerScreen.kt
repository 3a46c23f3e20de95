package com.raldarel.app.feature.library.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil3.compose.AsyncImage
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.MsScreen
import com.raldarel.app.core.media.MediaProbe
import com.raldarel.app.core.ui.shareUris
import com.raldarel.app.navigation.Routes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows one image (Coil, pinch to zoom) or plays one video or audio file (Media3). */
@Composable
fun MediaViewerScreen(uri: Uri, mime: String, back: () -> Unit, go: (String) -> Unit) {
    val ctx = LocalContext.current
    // Null until the probe returns, so the title starts empty; probed again when the uri changes.
    val name by produceState<String?>(null, uri) {
        value = withContext(Dispatchers.IO) { MediaProbe.displayName(ctx.contentResolver, uri) }
    }
    MsScreen(
        title = name.orEmpty(),
        onBack = back,
        actions = {
            IconButton({ shareUris(ctx, listOf(uri), mime.ifEmpty { "*/*" }, ctx.getString(R.string.action_share)) }) {
                Icon(Icons.Filled.Share, stringResource(R.string.action_share))
            }
            IconButton({ go(Routes.fileDetails(uri, mime)) }) { Icon(Icons.Filled.Info, stringResource(R.string.action_details)) }
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize().background(Color.Black), Alignment.Center) {
            // Only the prefix decides: e.g. "audio/mpeg" goes to Player, while an empty or unknown
            // mime shows the cannot-decode text.
            when {
                mime.startsWith("image/") -> ZoomImage(uri, name)
                mime.startsWith("video/") || mime.startsWith("audio/") -> Player(uri)
                else -> Text(stringResource(R.string.lib_cannot_decode), color = Color.White)
            }
        }
    }
}

@Composable
private fun ZoomImage(uri: Uri, name: String?) {
    // Keyed on uri so a new image gets a fresh try; after a load error the text replaces the image
    // on the next composition.
    var failed by remember(uri) { mutableStateOf(false) }
    // Zoom and pan are remembered without a key, so they persist across recompositions of this
    // composable.
    var scale by remember { mutableFloatStateOf(1f) }
    var tx by remember { mutableFloatStateOf(0f) }
    var ty by remember { mutableFloatStateOf(0f) }
    if (failed) {
        Text(stringResource(R.string.lib_cannot_decode), color = Color.White)
        return
    }
    AsyncImage(
        model = uri,
        contentDescription = name,
        modifier = Modifier.fillMaxSize()
            .pointerInput(uri) {
                // Scale stays within 1 to 5, e.g. 4 times a 1.5 pinch gives 6, clamped to 5; pan
                // moves the image only while zoomed, and falling back to 1 recenters it.
                detectTransformGestures { _, pan, zoom, _ ->
                    scale = (scale * zoom).coerceIn(1f, 5f)
                    if (scale > 1f) { tx += pan.x; ty += pan.y } else { tx = 0f; ty = 0f }
                }
            }
            .graphicsLayer { scaleX = scale; scaleY = scale; translationX = tx; translationY = ty },
        contentScale = ContentScale.Fit,
        onError = { failed = true },
    )
}

@Composable
private fun Player(uri: Uri) {
    val ctx = LocalContext.current
    // One player per uri, built and prepared during composition; prepare() loads the item, and
    // nothing here starts playback.
    val player = remember(uri) {
        ExoPlayer.Builder(ctx).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            prepare()
        }
    }
    // Keyed on the same uri as the player, so the player released on a uri change or on leaving
    // composition is the one built for that uri.
    DisposableEffect(uri) { onDispose { player.release() } }
    // The PlayerView is attached to the remembered player when the factory creates the view.
    AndroidView({ PlayerView(it).apply { this.player = player } }, Modifier.fillMaxSize())
}
