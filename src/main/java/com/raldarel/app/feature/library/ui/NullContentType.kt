package com.raldarel.app.feature.library.ui

internal object NullContentType : kotlin.Function1<kotlin.Any?, kotlin.Nothing?> {
    /**
     * Returns null for any item, so every item gets the same content type.
     */
    override fun invoke(p1: kotlin.Any?): kotlin.Nothing? = null
}
