package com.raldarel.app.feature.downloads.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.raldarel.app.R

/** Shows the "no app" error message via the snackbar host. */
suspend fun showNoAppSnackbar(
    state: SnackbarHostState,
    ctx: Context,
) {
    // Suspends until the snackbar is dismissed, so callers wait here.
    state.showSnackbar(ctx.getString(R.string.err_no_app))
}
