package com.raldarel.app.feature.downloads.data

import com.raldarel.app.core.common.UrlValidator

/** Errores del análisis de URL, tipados para que la UI muestre mensajes específicos. */
sealed interface AnalyzeError {
    /**
     * URL rejected by UrlValidator; keeps its typed reason so the UI can show a specific message.
     */
    data class Invalid(val reason: UrlValidator.Reason) : AnalyzeError
    data class Social(val reason: String) : AnalyzeError
    /** Fallo de red. */
    data object Network : AnalyzeError
    /** Respuesta HTTP con el código indicado. */
    data class Http(val code: Int) : AnalyzeError
    /** Redirección insegura rechazada. */
    data object InsecureRedirect : AnalyzeError
}
