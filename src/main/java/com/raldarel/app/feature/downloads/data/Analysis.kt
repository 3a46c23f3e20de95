package com.raldarel.app.feature.downloads.data

/**
 * Resultado de analizar una URL para mostrar su información al usuario antes de descargarla.
 */
data class Analysis(
    /** URL original analizada. */
    val url: String,
    /** URL resultante tras seguir las redirecciones (puede coincidir con [url]). */
    val finalUrl: String,
    /** Nombre de archivo. */
    val fileName: String,
    /** MIME del servidor (p. ej. "image/jpeg", "application/pdf") o null si no informa. */
    val mimeType: String?,
    /** Tamaño en bytes. */
    val sizeBytes: Long,
    /** Si el servidor soporta `Range` (descarga reanudable). */
    val supportsResume: Boolean,
    val etag: String?,
    val lastModified: String?,
    val insecure: Boolean,
    val kind: Kind,
) {
    /**
     * Clase de contenido determinada por la URL analizada.
     */
    enum class Kind {
        /**
         * Any new kind counts as downloadable unless it is also excluded in [downloadable]; only
         * the last two kinds are excluded.
         */
        MEDIA,
        DOCUMENT,
        ARCHIVE,
        OTHER_FILE,
        /**
         * Recognised, but [downloadable] returns false for this kind.
         */
        WEB_PAGE,
        /**
         * Like WEB_PAGE, this kind is not downloadable.
         */
        STREAM_PLAYLIST,
    }

    /**
     * Las páginas web y las listas de reproducción de streams quedan reconocidas pero NO
     * descargables.
     */
    val downloadable: Boolean
        get() = kind != Kind.WEB_PAGE && kind != Kind.STREAM_PLAYLIST
}
