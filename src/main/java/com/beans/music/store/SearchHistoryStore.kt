/*
 * Keeps up to 20 recent search keywords in a StateFlow for observers and writes every change to
 * Prefs as a JSON string list. The saved list is read once, when the object is first used.
 */
package com.beans.music.store

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/** 搜索历史（最近关键词），存于 Prefs。
 */
object SearchHistoryStore {
    private const val KEY = "beans.searchHistory"
    private const val MAX = 20

    private val _items = MutableStateFlow(
        Prefs.string(KEY)?.let {
            // If the stored JSON is corrupt, decoding yields null here, so history starts empty
            // instead of throwing.
            runCatching { Prefs.json.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull()
        } ?: emptyList()
    )
    val items: StateFlow<List<String>> = _items.asStateFlow()

    fun add(keyword: String) {
        // The keyword is trimmed before both the empty check and the duplicate match, so " rock "
        // and "rock" end up as one entry.
        val k = keyword.trim()
        if (k.isEmpty()) return
        // 去重并把新词置顶，最多保留 MAX 条。
        val next = (listOf(k) + _items.value.filterNot { it == k }).take(MAX)
        _items.value = next
        Prefs.putString(KEY, Prefs.json.encodeToString(ListSerializer(String.serializer()), next))
    }

    fun remove(keyword: String) {
        // Matches the exact string without trimming, unlike add.
        val next = _items.value.filterNot { it == keyword }
        _items.value = next
        Prefs.putString(KEY, Prefs.json.encodeToString(ListSerializer(String.serializer()), next))
    }

    fun clear() {
        _items.value = emptyList()
        Prefs.remove(KEY)
    }
}
