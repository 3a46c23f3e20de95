package com.raldarel.app.feature.downloads.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.raldarel.app.R
import com.raldarel.app.core.common.UrlValidator
import com.raldarel.app.core.database.DownloadEntity
import com.raldarel.app.core.ui.openWith
import com.raldarel.app.core.ui.shareUris
import com.raldarel.app.feature.downloads.data.AnalyzeError
import com.raldarel.app.navigation.Routes

// Click handlers of the completed-download action sheet, and the helper that
// turns an analysis error into the text shown to the user.

// Media files open in the in-app viewer; anything else is handed to another app.
private fun completedActionOpen(
    media: Boolean,
    go: (Any) -> Unit,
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

private fun completedActionShare(ctx: Context, uri: Uri, mime: String) {
    // The single file is wrapped in a one-item list, and the chooser title comes from the share
    // action's own label.
    shareUris(
        context = ctx,
        uris = listOf(uri),
        mimeType = mime,
        chooserTitle = ctx.getString(R.string.action_share),
    )
}

private fun completedActionDetails(download: DownloadEntity, go: (Any) -> Unit) {
    go(Routes.downloadDetails(download.id))
}

private fun completedActionCompressVideo(go: (Any) -> Unit, uri: Uri) {
    go(Routes.tool("video_compress", uri))
}

private fun completedActionConvertVideo(go: (Any) -> Unit, uri: Uri) {
    go(Routes.tool("video_convert", uri))
}

private fun completedActionCompressPhoto(go: (Any) -> Unit, uri: Uri) {
    go(Routes.tool("photo_compress", uri))
}

private fun completedActionConvertPhoto(go: (Any) -> Unit, uri: Uri) {
    go(Routes.tool("photo_convert", uri))
}

private fun completedActionShowDetails(download: DownloadEntity, go: (Any) -> Unit) {
    go(Routes.downloadDetails(download.id))
}

private fun completedActionViewDetails(download: DownloadEntity, go: (Any) -> Unit) {
    go(Routes.downloadDetails(download.id))
}

/**
 * Social reasons are free-form strings, so any reason not listed here, including a new one, falls
 * back to the unavailable message.
 */
@Composable
private fun analyzeErrorText(error: AnalyzeError): String = when (error) {
    AnalyzeError.Network -> stringResource(R.string.err_network)
    AnalyzeError.InsecureRedirect -> stringResource(R.string.err_insecure_redirect)
    is AnalyzeError.Invalid -> stringResource(
        when (error.reason) {
            // An empty URL and a malformed one show the same message. This `when` covers every
            // Reason with no else branch, so adding a Reason stops compilation until it is mapped
            // here.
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
            // 401 and 403 share one message, as do 404 and 410. Any other status uses the generic
            // message with the numeric code inserted, so a 500 shows 500.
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
