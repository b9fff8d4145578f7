package com.beans.music.auth

/**
 * Cookie import step that refreshes VIP status through fetchVIPStatus.
 */
internal suspend fun QQMusicAuth.importCookiesRefreshVIPStatus() {
    fetchVIPStatus()
}
