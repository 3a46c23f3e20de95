package com.raldarel.app.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.raldarel.app.core.designsystem.Ms

/** Quick tool tint: accent. */
@Composable internal fun quickToolAccentColor(): Color = Ms.colors.accent
