package com.raldarel.app.feature.library.ui

/** Orders (folder, bytes) pairs by size, largest first. */
internal class PairSizeDescending : kotlin.Comparator<kotlin.Pair<kotlin.String, kotlin.Long>> {
    /**
     * Arguments are swapped to sort largest first, e.g. 5, 9, 3 become 9, 5, 3.
     */
    override fun compare(a: kotlin.Pair<kotlin.String, kotlin.Long>, b: kotlin.Pair<kotlin.String, kotlin.Long>): kotlin.Int =
        kotlin.comparisons.compareValuesBy(b, a) { it.second }
}
