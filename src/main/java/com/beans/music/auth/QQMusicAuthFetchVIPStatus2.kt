package com.beans.music.auth

/**
 * Delegates to fetchVIPStatusInternal and adds no handling of its own.
 */
internal suspend fun QQMusicAuth.fetchVIPStatus() {
    fetchVIPStatusInternal()
}
