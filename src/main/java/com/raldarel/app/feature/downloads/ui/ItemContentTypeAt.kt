package com.raldarel.app.feature.downloads.ui

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException, as List.get does.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
