/*
 * Fetches the update manifest, takes the entry for this build's channel, and shows a long toast
 * when its versionCode is above the installed one.
 */
package com.beans.music.update

import com.beans.music.BuildConfig
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.core.ToastCenter
import org.json.JSONObject

/** 检查更新：读更新清单里本渠道的条目，版本号比当前新就提示一次。 */
object AppUpdater {
    @Volatile
    private var told = 0

    suspend fun autoCheck() {
        val entry = try {
            // A manifest without this channel returns quietly; fetch or parse errors are logged
            // below.
            JSONObject(Http.get(BuildConfig.UPDATE_MANIFEST_URL).text).optJSONObject(BuildConfig.UPDATE_CHANNEL) ?: return
        } catch (e: Exception) {
            BeansLogger.log("检查更新失败：${e.message}", LogLevel.WARN)
            return
        }
        val code = entry.optInt("versionCode")
        // 联网恢复时会再查，同一个新版本只提示一次
        if (code <= BuildConfig.VERSION_CODE || code == told) return
        told = code
        ToastCenter.show("发现新版本 ${entry.optString("versionName")}，请到官网下载更新", long = true)
    }
}
