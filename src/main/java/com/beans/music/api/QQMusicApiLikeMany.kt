/*
 * Sets the liked state for several songs by passing the whole list to QQMusicApi.dissongOp.
 */
package com.beans.music.api

internal suspend fun likeMany(songmids: List<String>, liked: Boolean): Boolean =
    QQMusicApi.dissongOp(songmids, liked)
