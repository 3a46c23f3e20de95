package com.raldarel.app.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

/** Accessors for the current theme's color tokens and typography. */
object Ms {
    /**
     * Read at each call from the nearest LocalMsColors provider, so it follows theme changes.
     */
    val colors: MsColors @Composable get() = LocalMsColors.current
    val type: Typography @Composable get() = MaterialTheme.typography
}
