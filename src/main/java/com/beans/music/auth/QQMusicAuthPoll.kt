/*
 * Runs pollInternal on Dispatchers.IO and returns its ScanState unchanged to the caller.
 */
package com.beans.music.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 轮询扫码状态，具体处理交给 pollInternal。
 */
suspend fun QQMusicAuth.poll(): QQMusicAuth.ScanState = withContext(Dispatchers.IO) {
    QQMusicAuth.pollInternal()
}
