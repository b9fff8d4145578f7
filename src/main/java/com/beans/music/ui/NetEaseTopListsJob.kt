/*
 * Maps NetEase top lists to rank cards stored in the ranks field via acc.update.
 */
package com.beans.music.ui

import com.beans.music.api.NetEaseApi
import com.beans.music.model.Playlist
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/** 网易云榜单流：每个榜单转成排行卡片，点开加载对应的远程歌单。 */
internal suspend fun CoroutineScope.netEaseTopListsJob(acc: Ref.ObjectRef<DiscoverData>, onPartial: (DiscoverData) -> Unit) {
    val topLists = runCatching { NetEaseApi.topLists() }.getOrNull().orEmpty()
    // name, updateFrequency and coverURL fill each card; id, name and coverURL form its Playlist;
    // an empty fetch gives no cards.
    val rankCards = topLists.map { RankCard(it.name, it.updateFrequency, it.coverURL, SongListRequest.RemotePlaylist(Playlist(it.id, it.name, it.coverURL))) }
    acc.update({ it.copy(ranks = rankCards) }, onPartial)
}
