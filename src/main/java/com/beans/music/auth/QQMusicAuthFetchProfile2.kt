package com.beans.music.auth

/**
 * Delegates to fetchProfileInternal and adds no handling of its own.
 */
internal suspend fun QQMusicAuth.fetchProfile() {
    fetchProfileInternal()
}
