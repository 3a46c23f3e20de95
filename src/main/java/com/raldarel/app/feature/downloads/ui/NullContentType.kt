package com.raldarel.app.feature.downloads.ui

// Default content type for list items: none.
object NullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(value: Any?): Any? = null
}
