package com.beans.music.auth

/**
 * pollInternal 在后台启动的用户资料拉取。
 */
suspend fun fetchProfileAfterPoll() { QQMusicAuth.fetchProfile() }
