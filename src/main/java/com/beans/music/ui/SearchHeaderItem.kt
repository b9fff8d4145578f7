/*
 * Draws the search list's header as one lazy-list item: title, keyword field, source chips and a
 * type switcher. It owns no state. The three MutableState objects come from the caller, so every
 * edit here lands in state that is read elsewhere. Submitting the field saves the current keyword
 * to SearchHistoryStore.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beans.music.core.Prefs
import com.beans.music.model.SongSource
import com.beans.music.store.SearchHistoryStore

// 搜索页头：标题、搜索框、来源筛选、类型切换
internal class SearchHeaderItem(
    private val keywordDelegate: MutableState<String>,
    private val typeDelegate: MutableState<SearchType>,
    private val sourceDelegate: MutableState<SongSource?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PageHeader("搜索")
        // Reading or writing keyword goes straight through keywordDelegate.value, so each
        // keystroke updates the caller's state.
        var keyword by keywordDelegate
        SearchField(
            keyword,
            { keyword = it },
            "搜索歌曲、歌手、专辑",
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            onSearch = { SearchHistoryStore.add(keyword) },
        )
        Spacer(Modifier.height(6.dp))
        var source by sourceDelegate
        // The chosen source is persisted; no source is stored as "all"
        SearchSourceChips(source, {
            source = it
            Prefs.putString("beans.search.source", it?.raw ?: "all")
        })
        var type by typeDelegate
        // Selection is by index: the shown index is the type's ordinal, and a tap maps back
        // through SearchType.entries, so the labels and entries share declaration order.
        PillSwitcher(SearchType.entries.map { it.label }, type.ordinal, { type = SearchType.entries[it] },
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp).width(252.dp))
    }
}
