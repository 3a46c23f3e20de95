/*
 * Models an update prompt outcome: none, or a recommended or required prompt that carries its
 * UpdatePolicy.
 */
package com.raldarel.app.core.remoteconfig

sealed interface UpdatePrompt {
    data object None : UpdatePrompt
    data class Recommended(val policy: UpdatePolicy) : UpdatePrompt
    data class Required(val policy: UpdatePolicy) : UpdatePrompt
}
