package com.beans.music.api

import com.beans.music.model.Song

/** Full track list of a playlist. */
internal suspend fun playlistSongsOp(listID: Long): List<Song> = QQMusicApi.playlistSongsUnlimited(listID)
