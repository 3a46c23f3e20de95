package com.raldarel.app.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.raldarel.app.core.designsystem.Ms

/** Quick tool tint: error. */
@Composable internal fun quickToolErrorColor(): Color = Ms.colors.error
