@file:JvmName("RaldaRelAppKt")

package com.raldarel.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reading this without an enclosing provider throws instead of returning a default.
 */
val LocalAppContainer: ProvidableCompositionLocal<AppContainer> =
    staticCompositionLocalOf<AppContainer> { error("AppContainer not provided") }
