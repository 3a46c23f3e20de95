package com.raldarel.app.feature.recovery.ui

/**
 * File-private, so these filter values cannot be used outside this file.
 */
private enum class EvFilter { ALL, TRASH, HIDDEN, THUMBS, ARCHIVE, BACKUP, ORDINARY }
