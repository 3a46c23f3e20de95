package com.raldarel.app.core.designsystem

/** Severity for an inline info / warning / error / success banner. */
enum class BannerKind { INFO, WARNING, ERROR, SUCCESS }
