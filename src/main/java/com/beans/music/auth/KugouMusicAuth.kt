/*
 * Holds the saved login state for this service: the cookie map, nickname and VIP label are read
 * from Prefs once, when the object is first used, and are exposed as state flows. In this object,
 * the flows change only at that point and in logout, which clears all three together.
 */
package com.beans.music.auth

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 酷狗登录态。没有酷狗登录页，只持有从 Prefs 恢复的 cookie（token、userid…）与昵称、VIP，
 * 供请求带上、资料卡显示与退出。
 */
object KugouMusicAuth {
    private const val COOKIE_KEY = "beans.kugou.cookie.v1"
    private const val NICK_KEY = "beans.kugou.nickname"
    private const val VIP_KEY = "beans.kugou.vip"

    /**
     * Re-read from Prefs on each access, so it follows the stored map. An empty map gives an empty
     * string.
     */
    val cookieHeader: String
        get() = Prefs.stringMap(COOKIE_KEY).entries.joinToString("; ") { "${it.key}=${it.value}" }

    private val _isLoggedIn = MutableStateFlow(!Prefs.stringMap(COOKIE_KEY)["token"].isNullOrEmpty())
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()
    private val _nickname = MutableStateFlow(Prefs.string(NICK_KEY).orEmpty())
    val nickname: StateFlow<String> = _nickname.asStateFlow()
    private val _vipLabel = MutableStateFlow(Prefs.string(VIP_KEY))
    val vipLabel: StateFlow<String?> = _vipLabel.asStateFlow()

    fun logout() {
        listOf(COOKIE_KEY, NICK_KEY, VIP_KEY).forEach { Prefs.remove(it) }
        _isLoggedIn.value = false
        _nickname.value = ""
        _vipLabel.value = null
    }
}
