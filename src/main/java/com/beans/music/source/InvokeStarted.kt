/*
 * Wraps one call as an {id, payload} frame and dispatches it as an "invoke" event into a running
 * LXScriptRuntime, logging at debug level when dispatch reports failure.
 */
package com.beans.music.source

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import org.json.JSONObject

/**
 * 把一次调用(id + payload)派发给常驻的第三方源脚本;运行时已退出或派发失败时返回 false。
 */
internal suspend fun invokeStarted(runtime: LXScriptRuntime, id: Int, payload: JSONObject): Boolean {
    if (!runtime.isAlive) return false
    val frame = JSONObject().put("id", id).put("payload", payload)
    return runtime.dispatch("invoke", LXScriptRuntime.asciiJson(frame.toString()))
        .also { if (!it) BeansLogger.log("第三方脚本调用异常：${runtime.sourceID}", LogLevel.DEBUG) }
}
