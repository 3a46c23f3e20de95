package com.raldarel.app.feature.library.ui

import com.raldarel.app.core.permissions.AccessLevel

/**
 * Nivel de acceso a imágenes/vídeos y acción para elevarlo.
 */
class VisualAccessState(val level: AccessLevel, val request: () -> Unit)
