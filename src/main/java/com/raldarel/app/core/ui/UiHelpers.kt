/*
 * Helpers shared by screens for media thumbnails, launching system activities (share, open,
 * settings, IntentSender flows), lifecycle hooks, and turning plural counts and error codes into
 * text. Two composables write shared flags on objects from LocalAppContainer:
 * rememberIntentSenderLauncher raises session.holdOpen before a launch and lowers it when the
 * result arrives, and SecureScreen keeps ads.sensitiveScreenVisible true while it is composed.
 * SecureScreen relies on findActivity to reach the window from a possibly wrapped Compose context.
 * The plain functions take a Context and start activities directly.
 */
package com.raldarel.app.core.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Size
import com.raldarel.app.LocalAppContainer
import com.raldarel.app.R
import com.raldarel.app.core.designsystem.Ms

/** Walks the [ContextWrapper] chain to the hosting [Activity], or null if there is none. */
fun Context.findActivity(): Activity? {
    // Unwraps one ContextWrapper layer per pass until an Activity is found; a context that is
    // neither an Activity nor a wrapper ends the walk with null.
    var ctx: Context = this
    while (ctx !is Activity) {
        if (ctx !is ContextWrapper) return null
        ctx = ctx.baseContext
    }
    return ctx
}

/** Shows an image/video thumbnail, or an audio icon for audio. */
@Composable
fun MediaThumb(
    uri: Uri,
    isVideo: Boolean,
    modifier: Modifier = Modifier,
    isAudio: Boolean = false,
    sizePx: Int = 320,
) {
    // The background stays visible behind the image, so it acts as the placeholder colour while
    // loading or after a failure.
    val context = LocalContext.current
    Box(
        modifier.background(Ms.colors.divider.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center,
    ) {
        if (isAudio) {
            Icon(
                Icons.Filled.AudioFile,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Ms.colors.lavender,
            )
        } else {
            // Decodes at a square sizePx box (320 by 320 by default) and crops to fill; loading
            // and error slots are empty boxes, so failures show just the tinted background.
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(context).data(uri).size(Size(sizePx, sizePx)).crossfade(true).build(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                loading = { Box(Modifier.fillMaxSize()) },
                error = { Box(Modifier.fillMaxSize()) },
            )
            // Drawn after the image, so the play icon sits on top of it, centred by the Box
            // alignment.
            if (isVideo) {
                Icon(
                    Icons.Filled.PlayCircle,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = Color.White.copy(alpha = 0.9f),
                )
            }
        }
    }
}

/** Runs a raw [IntentSender] and reports whether it returned RESULT_OK. */
@Composable
fun rememberIntentSenderLauncher(onResult: (success: Boolean) -> Unit): (IntentSender) -> Unit {
    // The activity result callback is registered once, so it reads the latest onResult through
    // this updated state instead of the first lambda passed.
    val currentOnResult by rememberUpdatedState(onResult)
    val session = LocalAppContainer.current.session
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            session.holdOpen = false
            currentOnResult(result.resultCode == Activity.RESULT_OK)
        }
    // Keyed on session and launcher, so callers get the same lambda across recompositions.
    return remember(session, launcher) {
        { sender: IntentSender ->
            // Hold the session open until the launched sender returns a result.
            session.holdOpen = true
            launcher.launch(IntentSenderRequest.Builder(sender).build())
        }
    }
}

/** Shares one or more URIs. No-op when [uris] is empty; guards against no receiving app. */
fun shareUris(
    context: Context,
    uris: List<Uri>,
    mime: String,
    chooserTitle: String,
) {
    // Returning here also keeps uris.first() below from throwing on an empty list.
    if (uris.isEmpty()) return
    val intent =
        if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }.setType(mime)
    // The first URI seeds the ClipData and the rest are added after it, so for three URIs the clip
    // holds three items and the read-grant flag covers each one.
    intent.clipData = ClipData.newRawUri(null, uris.first()).apply {
        uris.drop(1).forEach { addItem(ClipData.Item(it)) }
    }
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Any failure, including no app to receive the share, is swallowed and the caller gets no
    // signal.
    runCatching { context.startActivity(Intent.createChooser(intent, chooserTitle)) }
}

// Returns false when no app can handle the intent, so the caller can show a message.
fun openWith(
    context: Context,
    uri: Uri,
    mime: String,
): Boolean {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Only ActivityNotFoundException becomes false; any other exception from startActivity reaches
    // the caller.
    return try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

/** Opens this app's system settings page (to fix a denied runtime permission). */
fun openAppSettings(context: Context) {
    // The URI is "package:" followed by this app's own package name; a failure to start settings
    // is ignored.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
        )
    }
}

/**
 * Calls onResume on each ON_RESUME while composed; adding the observer to an already resumed
 * lifecycle replays ON_RESUME, so it also runs once on entering composition.
 */
@Composable
fun OnResume(onResume: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnResume by rememberUpdatedState(onResume)
    // Keyed on the owner, so a new owner moves the observer off the old lifecycle and onto the new
    // one.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) currentOnResume()
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

/**
 * Marks a sensitive screen: blocks screenshots/screen-record and tells the ads
 * manager that a sensitive screen is visible while it's on screen.
 */
@Composable
fun SecureScreen() {
    val ctx = LocalContext.current
    val activity = ctx.findActivity()
    val ads = LocalAppContainer.current.ads
    // Runs once when the screen enters composition and undoes both changes when it leaves; with no
    // Activity found, only the ads flag changes.
    DisposableEffect(Unit) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ads.sensitiveScreenVisible = true
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            ads.sensitiveScreenVisible = false
        }
    }
}

/**
 * The count is passed twice: once to pick the plural form and once as the format argument, so 1
 * picks the singular entry and prints 1.
 */
@Composable
fun itemsLabel(count: Int): String {
    return pluralStringResource(R.plurals.items_count, count, count)
}

/**
 * initial is read only on the first composition; later values passed in are ignored.
 */
@Composable
fun rememberBooleanState(initial: Boolean = false) = remember { mutableStateOf(initial) }

/** Translates an error code into a localized, user-friendly message. */
@Composable
fun errorText(code: String?): String =
    when {
        // Null maps to an empty string so callers can show the result without a null check.
        code == null -> ""
        code == "CHECKSUM_MISMATCH" -> stringResource(R.string.err_checksum)
        code == "SAVE_FAILED" -> stringResource(R.string.err_save_failed)
        code == "INSECURE_REDIRECT" -> stringResource(R.string.err_insecure_redirect)
        code == "DECODER_ERROR" -> stringResource(R.string.err_decoder)
        code == "UNSUPPORTED_FORMAT" -> stringResource(R.string.err_unsupported_format)
        code == "ENCODER_ERROR" -> stringResource(R.string.err_encoder)
        code == "VERIFY_FAILED" -> stringResource(R.string.err_verify_failed)
        code == "NETWORK" -> stringResource(R.string.err_network)
        code == "HTTP" -> stringResource(R.string.err_http)
        code == "IO" -> stringResource(R.string.err_io)
        code == "NO_SPACE" -> stringResource(R.string.err_no_space)
        code == "PERMISSION" -> stringResource(R.string.err_permission)
        code == "NOT_FOUND" -> stringResource(R.string.err_not_found)
        // Matches any code with this prefix, such as "SERVER_503"; code is known non-null here
        // because the null branch came first.
        code.startsWith("SERVER_") -> stringResource(R.string.err_server)
        code == "UNAUTHORIZED" -> stringResource(R.string.err_unauthorized)
        // Unknown codes, such as "FOO", fall through and are shown inside the generic message as
        // its format argument.
        code == "SOCIAL_UNAVAILABLE" -> stringResource(R.string.dl_social_unavailable)
        else -> stringResource(R.string.err_unknown_with_code, code)
    }
