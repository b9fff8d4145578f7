/*
 * Merges the chart lists into one pool without repeated identityKey, shuffles it by a day-of-year
 * seed and returns at most limit songs.
 */
package com.beans.music.api

import com.beans.music.model.Song
import java.util.Calendar
import kotlinx.coroutines.coroutineScope

// 每日推荐（无登录也可用）：
// 聚合一个稳定候选池，再按「日期种子」洗牌 —— APP 内不重排；跨日(到零点)会因种子变化换一批。
internal class RecommendSongsBlock(private val limit: Int) {

    suspend operator fun invoke(): List<Song> {
        val seed = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

        val pool = mutableListOf<Song>()
        val seen = HashSet<String>()
        fun add(list: List<Song>?) { list?.forEach { if (seen.add(it.identityKey)) pool.add(it) } }

        // Per-chart count is a third of limit rounded up, at least 8: limit 30 gives 10.
        val perTop = maxOf(8, (limit + 2) / 3)

        // 排行榜池
        val lists = coroutineScope { RecommendSongsListsBlock(perTop).invoke(this) }
        lists.forEach { add(it) }

        SeededRNG(seed * 2654435761L).shuffle(pool)
        return pool.take(maxOf(limit, 0))
    }
}
