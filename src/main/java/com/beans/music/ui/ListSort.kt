/*
 * Defines song list orderings and applies them, sorting text through one shared Chinese-locale
 * collator; from maps a stored name back to a value.
 */
package com.beans.music.ui

import com.beans.music.model.Song
import java.text.Collator
import java.util.Locale

/**
 * 歌单排序方式。
 * [ORIGINAL] 歌单/平台返回原顺序。
 * [REVERSED] 直接倒序一次。
 * [NAME] 按歌名（拼音序）。
 * [ARTIST] 先按歌手拼音序分组，同歌手再按歌名。
 */
enum class ListSort(val label: String) {
    ORIGINAL("歌单原顺序"),
    REVERSED("原顺序倒过来"),
    NAME("歌名"),
    ARTIST("歌手");

    companion object {
        // 一次 Collator 复用；CHINA locale 按拼音排序
        private val collator: Collator = Collator.getInstance(Locale.CHINA)

        /**
         * Unknown or null names fall back to ORIGINAL.
         */
        fun from(s: String?): ListSort = entries.firstOrNull { it.name == s } ?: ORIGINAL
    }

    fun apply(list: List<Song>): List<Song> = when (this) {
        ORIGINAL -> list
        REVERSED -> list.reversed()
        NAME -> list.sortedWith(compareBy(collator) { it.name })
        // Songs with equal artists are ordered by name using the same collator.
        ARTIST -> list.sortedWith(compareBy<Song, String>(collator) { it.artists }.thenBy(collator) { it.name })
    }
}
