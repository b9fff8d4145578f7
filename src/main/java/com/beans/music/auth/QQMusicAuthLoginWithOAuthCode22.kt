package com.beans.music.auth

/**
 * OAuth code login step that refreshes profile data via fetchProfile.
 */
internal suspend fun QQMusicAuth.loginWithOAuthCodeRefreshProfile() {
    fetchProfile()
}
