package com.beans.music.ui

import com.beans.music.model.Song

class SwitchSourceOnClick(val song: Song, val c: Song, val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() {
        // apply runs first, so onDismiss is only called after it returns without throwing.
        apply(song, c)
        onDismiss()
    }
}
