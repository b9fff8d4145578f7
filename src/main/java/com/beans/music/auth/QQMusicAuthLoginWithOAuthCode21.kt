package com.beans.music.auth

/**
 * OAuth code login step that refreshes VIP status via fetchVIPStatus.
 */
internal suspend fun QQMusicAuth.loginWithOAuthCodeRefreshVIPStatus() {
    fetchVIPStatus()
}
