/*
 * Holds a navigation destination's route, string-resource label and two icons.
 */
package com.raldarel.app.navigation

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(
    val route: String,
    @StringRes val label: Int,
    val icon: ImageVector,
    val iconIdle: ImageVector,
)
