package com.beans.music.ui

import com.beans.music.core.ToastCenter
import com.beans.music.model.Song
import com.beans.music.player.PlayerController
import com.beans.music.store.LocalLibraryStore

class SwitchSourceOnClick(val song: Song, val replacement: Song, val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        // switchSource runs first, so onDismiss is only called after it returns without throwing.
        switchSource(song, replacement)
        onDismiss()
    }
}

/** 换源：播放队列和所有本地歌单里的 [old] 原位换成 [replacement]。 */
internal fun switchSource(old: Song, replacement: Song) {
    PlayerController.replaceInQueue(old, replacement)
    val n = LocalLibraryStore.replaceSongEverywhere(old, replacement)
    ToastCenter.show("已换成${replacement.source.displayName}的版本" + if (n > 0) "，$n 个歌单已更新" else "")
}
