package com.raldarel.app.feature.library.ui

internal class ItemContentTypeLambda(
    private val contentType: kotlin.Function1<kotlin.Any?, kotlin.Any?>,
    private val items: kotlin.collections.List<kotlin.Any?>,
) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
    /**
     * Maps an index to its item's content type; an out-of-range index throws.
     */
    override fun invoke(p1: kotlin.Int): kotlin.Any? = contentType(items[p1])
}
