package com.raldarel.app.feature.library.data

/**
 * Progreso del análisis por fases: enumerar, hashear y calcular el fingerprint.
 */
data class ScanProgress(val phase: Phase, val done: Int, val total: Int) {
    /**
     * Phases listed in the order the header names them, DONE last.
     */
    enum class Phase { LISTING, HASHING, FINGERPRINTING, DONE }
}
