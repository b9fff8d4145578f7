package com.beans.music.auth

/**
 * pollInternal 在后台启动的音乐会员状态探测。
 */
suspend fun fetchVipAfterPoll() { QQMusicAuth.fetchVIPStatus() }
