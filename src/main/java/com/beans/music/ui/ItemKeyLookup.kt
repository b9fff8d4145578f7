/*
 * Maps a list index to its item's key through the given key function.
 */
package com.beans.music.ui

private class ItemKeyLookup(
    private val key: ((item: Any?) -> Any),
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }

}
