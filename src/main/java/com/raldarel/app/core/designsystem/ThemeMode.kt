package com.raldarel.app.core.designsystem

/** The app's colour scheme choice: follow the system, or always light or dark. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
