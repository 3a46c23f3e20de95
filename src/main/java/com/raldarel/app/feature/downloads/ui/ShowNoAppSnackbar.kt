package com.raldarel.app.feature.downloads.ui

import com.raldarel.app.R

/** Shows the "no app" error message via the snackbar host. */
suspend fun showNoAppSnackbar(
    state: androidx.compose.material3.SnackbarHostState,
    ctx: android.content.Context,
) {
    // Suspends until the snackbar is dismissed, so callers wait here.
    state.showSnackbar(ctx.getString(R.string.err_no_app))
}
