package com.raldarel.app.feature.downloads.ui

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException, as List.get does.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
