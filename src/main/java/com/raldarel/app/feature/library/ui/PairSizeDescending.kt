package com.raldarel.app.feature.library.ui

/** Orders (folder, bytes) pairs by size, largest first. */
internal class PairSizeDescending : Comparator<Pair<String, Long>> {
    /**
     * Arguments are swapped to sort largest first, e.g. 5, 9, 3 become 9, 5, 3.
     */
    override fun compare(a: Pair<String, Long>, b: Pair<String, Long>): Int =
        compareValuesBy(b, a) { it.second }
}
