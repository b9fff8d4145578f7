/*
 * Maps a list index to its item's content type through the given function.
 */
package com.beans.music.ui

private class ItemContentTypeLookup(
    private val contentType: ((item: Any?) -> Any?),
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
