/*
 * Shows saved search keywords as wrapping pill chips under a titled group with a clear button.
 * History is read-only state from the caller. The keyword is a shared MutableState, so tapping a
 * chip writes that entry into it for every reader of the same state. The list shown changes only
 * when the caller's history state does.
 */
package com.beans.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.beans.music.store.SearchHistoryStore

// 搜索历史标签
internal class SearchHistoryItem(
    private val historyDelegate: State<List<String>>,
    private val keywordDelegate: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val history by historyDelegate
        var keyword by keywordDelegate
        GroupTitle("搜索历史", trailing = {
            TextButton(onClick = { SearchHistoryStore.clear() }) {
                Text("清空")
            }
        })
        FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per entry, in list order. An empty list leaves only the title and
            // the button.
            for (h in history) {
                // Clipping before background gives the fill its circle shape, and padding after
                // clickable keeps the spacing inside the tap area.
                Text(h, Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .clickable { keyword = h }.padding(horizontal = 14.dp, vertical = 7.dp),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
