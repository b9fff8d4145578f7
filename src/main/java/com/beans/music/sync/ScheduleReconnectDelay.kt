package com.beans.music.sync

@JvmSynthetic // 隐藏合成内容
internal suspend fun scheduleReconnectDelay(wait: kotlin.jvm.internal.Ref.LongRef, id: kotlin.jvm.internal.Ref.IntRef) {
    kotlinx.coroutines.delay(wait.element)
    // Id is read after the delay; cancelling during the delay skips opening.
    LxSyncClient.openSocket(id.element)
}
