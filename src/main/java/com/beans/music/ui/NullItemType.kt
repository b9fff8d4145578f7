/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.beans.music.ui

private object NullItemType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
