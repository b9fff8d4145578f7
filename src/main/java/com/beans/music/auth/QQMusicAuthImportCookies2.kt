package com.beans.music.auth

/**
 * Cookie import step that refreshes profile data through fetchProfile.
 */
internal suspend fun QQMusicAuth.importCookiesRefreshProfile() {
    fetchProfile()
}
