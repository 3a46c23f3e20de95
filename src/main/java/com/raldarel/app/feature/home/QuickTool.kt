package com.raldarel.app.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One Quick Access tool. [key] is a stable identifier; [label] is a string resource id.
 */
data class QuickTool(
    val key: String,
    val label: Int,
    val icon: ImageVector,
    val color: @Composable () -> Color,
    val route: String,
)
