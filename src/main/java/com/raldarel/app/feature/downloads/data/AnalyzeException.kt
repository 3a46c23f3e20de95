package com.raldarel.app.feature.downloads.data

/** Excepción tipada que encapsula un [AnalyzeError]. */
class AnalyzeException(val error: AnalyzeError) : Exception(error.toString())
