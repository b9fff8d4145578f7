/*
 * Keeps the app's signed-in account: it posts JSON to the account server, stores the returned
 * username, connection code, membership expiry and avatar name as JSON in Prefs, and publishes the
 * current account through a StateFlow. The network methods share post, which runs on the IO
 * dispatcher and turns non-2xx replies into AccountException with the status. Most of them read
 * _account, call post, then save a copied Account so Prefs and the flow match. Sign-in and logout
 * also drive LxSyncClient and wipe local lists, and membership checks use a clock anchored to the
 * last server time.
 */
package com.beans.music.account

import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import com.beans.music.BeansApp
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.store.LocalLibraryStore
import com.beans.music.sync.LxSyncClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * 程序内账号：登录/注册后只保存服务器签发的连接码(code)，不保存密码；
 * code 用于刷新会员状态和连接 LxSync 中转。
 *
 * 会员判定用 [trustedNow]（以服务器时间为基准推算）而不是直接读系统时钟。
 */
object AccountManager {

    const val LIFETIME = 4102444800000L

    /**
     * Stored as-is in Prefs under KEY; token holds the server-issued code, and defaults let JSON
     * without these fields still decode.
     */
    @Serializable
    data class Account(
        val username: String,
        val server: String,
        val token: String = "",
        /** 会员到期毫秒时间戳；0 = 未开通 */
        val vipUntil: Long = 0L,
        /** 头像文件名，null = 没头像 */
        val avatar: String? = null,
    ) {
        /** 没头像返回 null；有头像就拼上当前服务器地址 */
        val avatarUrl: String?
            get() = avatar?.let { "${getServer()}/tuoz1/avatar/$it" }
    }

    private const val KEY = "beans.account"

    /** 程序账号服务器默认地址；可由 beans.account.server 覆盖。 */
    const val DEFAULT_SERVER = "https://api.account.example:8443"
    /** 旧默认地址，[migrated] 识别出来迁走。 */
    private const val OLD_SERVER = "https://old.account.example:9528"
    /**
     * Reads Prefs on every call and strips trailing slashes, so an override ending in '/' still
     * gives one slash before paths like /tuoz1/login.
     */
    internal fun getServer(): String =
        Prefs.string("beans.account.server")?.trimEnd('/') ?: DEFAULT_SERVER
    val server: String get() = getServer()

    /** 把指向旧默认地址的同步中转地址和已保存账号迁到 [DEFAULT_SERVER]。 */
    private fun migrated(saved: Account?): Account? {
        // Only the prefix is replaced, so anything after the old address in the stored host is
        // kept.
        Prefs.string("beans.lxsync.host")?.let { old ->
            if (old.startsWith(OLD_SERVER)) {
                Prefs.putString("beans.lxsync.host", DEFAULT_SERVER + old.removePrefix(OLD_SERVER))
            }
        }
        // The moved account is written back at once, so later loads already see the new server;
        // other fields are kept by copy.
        if (saved != null && saved.server.startsWith(OLD_SERVER)) {
            val moved = saved.copy(server = DEFAULT_SERVER)
            Prefs.putString(KEY, Prefs.json.encodeToString(Account.serializer(), moved))
            return moved
        }
        return saved
    }

    // 服务器时间基准，存为 "服务器 now,当时的 elapsedRealtime"。
    private const val SERVER_CLOCK_KEY = "beans.account.serverClock"

    /** 记下服务器返回的 now 和当时的开机时长。 */
    private fun recordServerNow(now: Long) {
        // optLong gives 0 when now is absent, so such replies keep the previous anchor.
        if (now <= 0L) return
        // For now 1000000 recorded at elapsed 5000, a trustedNow call at elapsed 8000 returns at
        // least 1003000.
        Prefs.putString(SERVER_CLOCK_KEY, "$now,${SystemClock.elapsedRealtime()}")
    }

    /**
     * "可信当前时间"：记录的服务器时间 + 之后经过的开机时长(elapsedRealtime)，与系统时钟取较大值。
     * 没有记录时直接用系统时钟。
     */
    fun trustedNow(): Long {
        val sys = System.currentTimeMillis()
        val stored = Prefs.string(SERVER_CLOCK_KEY) ?: return sys
        val p = stored.split(',')
        val base = p.getOrNull(0)?.toLongOrNull() ?: return sys
        // A missing elapsed part counts as 0, so the whole current boot time is treated as time
        // since the anchor.
        val baseElapsed = p.getOrNull(1)?.toLongOrNull() ?: 0L
        val nowElapsed = SystemClock.elapsedRealtime()
        // 重启后 elapsedRealtime 比记录的小，就不再往前推
        val since = if (nowElapsed >= baseElapsed) nowElapsed - baseElapsed else 0L
        // Taking the larger value means setting the system clock back cannot move the result below
        // the server-based estimate.
        return maxOf(sys, base + since)
    }

    // 设备标识：优先用系统 ANDROID_ID；拿不到或是已知的无效值时退回本地保存的随机 id。
    private fun deviceId(): String {
        // Any exception from the settings lookup becomes null and falls through to the stored id.
        val androidId = runCatching {
            Settings.Secure.getString(BeansApp.context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // The prefix marks the source; the r: UUID is generated once, saved, and reused on later
        // calls.
        if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") return "a:$androidId"
        return Prefs.string(DEVICE_ID_KEY)
            ?: ("r:" + UUID.randomUUID()).also { Prefs.putString(DEVICE_ID_KEY, it) }
    }
    private const val DEVICE_ID_KEY = "beans.account.deviceId"

    /**
     * Loaded when the object is first used: undecodable JSON becomes null (signed out), and a
     * decoded account goes through migrated first.
     */
    internal val _account = MutableStateFlow(migrated(Prefs.string(KEY)
        ?.let { runCatching { Prefs.json.decodeFromString(Account.serializer(), it) }.getOrNull() }))

    val account: StateFlow<Account?> = _account.asStateFlow()

    /** 会员到期时间晚于 [trustedNow] 即为会员。 */
    fun isVip(): Boolean {
        // No account or vipUntil 0 yields 0, which is below any current time, so not VIP.
        val until = _account.value?.vipUntil ?: 0L
        return until > trustedNow()
    }

    /**
     * status carries the HTTP code from post; 0 means it was thrown locally, e.g. when nobody is
     * signed in.
     */
    class AccountException(message: String, val status: Int = 0) : Exception(message)

    /** 登录：成功就落盘 + 连上 LxSync。beforeApply 在切换身份之前执行。 */
    suspend fun login(username: String, password: String, beforeApply: suspend () -> Unit = {}) {
        // The username is trimmed, the password sent unchanged; onSignedIn stores the username the
        // server returns.
        val r = post("/tuoz1/login", JSONObject().put("username", username.trim()).put("password", password))
        // Runs only after post succeeded, so a rejected login never calls beforeApply or changes
        // identity.
        beforeApply()
        onSignedIn(r.getString("username"), r.getString("code"), r.optLong("vipUntil"), avatarOf(r))
    }

    suspend fun register(username: String, password: String, beforeApply: suspend () -> Unit = {}) {
        // Unlike login, registration also sends deviceId.
        val r = post("/tuoz1/register", JSONObject().put("username", username.trim()).put("password", password).put("device", deviceId()))
        beforeApply()
        onSignedIn(r.getString("username"), r.getString("code"), r.optLong("vipUntil"), avatarOf(r))
    }

    /** 改密码：服务器返回新 code 时更新本地保存的 code。 */
    suspend fun changePassword(oldPassword: String, newPassword: String) {
        val acc = _account.value ?: throw AccountException("还没有登录")
        val r = post("/tuoz1/password", JSONObject()
            .put("username", acc.username).put("password", oldPassword).put("newPassword", newPassword))
        // optString gives an empty string when code is absent, and then the stored token is kept.
        val code = r.optString("code")
        if (code.isNotEmpty()) save(acc.copy(token = code))
    }

    /** 已登录则跟服务器刷新一次会员状态和头像，并记录服务器时间；失败交给 [handleAuthFailure]，未处理的只记日志。 */
    suspend fun refreshVip() {
        val acc = _account.value ?: return
        // With an empty token there is nothing to authenticate with, so no request is sent.
        if (acc.token.isEmpty()) return
        runCatching {
            post("/tuoz1/me", JSONObject().put("username", acc.username).put("token", acc.token))
        }.onSuccess { r ->
            recordServerNow(r.optLong("now"))
            // Copies the account read before the request; a reply without vipUntil stores 0.
            save(acc.copy(vipUntil = r.optLong("vipUntil"), avatar = avatarOf(r)))
        }.onFailure {
            // A 401 goes to handleAuthFailure; other failures only log a warning, and errors from
            // post are not rethrown.
            if (!handleAuthFailure(it)) BeansLogger.log("刷新会员状态失败：${it.message}", LogLevel.WARN)
        }
    }

    /** 兑换码：更新到期时间，返回增加的天数。 */
    suspend fun redeem(code: String): Int {
        val acc = _account.value ?: throw AccountException("请先登录账号")
        val r = post("/tuoz1/redeem", JSONObject()
            .put("username", acc.username).put("token", acc.token).put("redeem", code.trim()))
        // The server's vipUntil replaces the local one; days is 0 when absent.
        save(acc.copy(vipUntil = r.optLong("vipUntil")))
        return r.optInt("days")
    }

    /**
     * 拉取内置音源脚本。have 是手上脚本的 sha；服务器回 unchanged 时返回 null，否则返回 (sha, script)。
     */
    suspend fun builtinSource(have: String): Pair<String, String>? {
        val acc = _account.value ?: throw AccountException("请先登录账号")
        val r = post("/tuoz1/source", JSONObject()
            .put("username", acc.username).put("token", acc.token).put("have", have))
        // When unchanged is true nothing else is read; otherwise a missing sha or script makes
        // getString throw.
        if (r.optBoolean("unchanged")) return null
        return r.getString("sha") to r.getString("script")
    }

    /** 会员档位与购买说明。 */
    data class Plan(val days: Int, val title: String, val price: String)
    data class Shop(val plans: List<Plan>, val note: String, val contact: String, val qrImages: List<String>)

    /** 取会员档位 + 购买说明(含收款码图)。 */
    suspend fun shop(): Shop = withContext(Dispatchers.IO) {
        val r = post("/tuoz1/shop", JSONObject())
        val plansJson = r.optJSONArray("plans")
        /**
         * A missing plans array gives an empty range, so the !! below is reached only when the
         * array exists.
         */
        val plans = (0 until (plansJson?.length() ?: 0)).map { i ->
            val p = plansJson!!.getJSONObject(i)
            Plan(p.optInt("days"), p.optString("title"), p.optString("price"))
        }
        val qrJson = r.optJSONArray("qrImages")
        val qrImages = (0 until (qrJson?.length() ?: 0)).map { qrJson!!.getString(it) }
        Shop(plans, r.optString("note"), r.optString("contact"), qrImages)
    }

    /** 上传头像（已压好的 JPEG 字节，以 base64 放进 JSON 正文），仅登录态可用。 */
    suspend fun uploadAvatar(jpeg: ByteArray) {
        val acc = _account.value ?: throw AccountException("请先登录账号")
        // NO_WRAP keeps the base64 on one line as a single JSON string value.
        val image = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        val r = post("/tuoz1/avatar", JSONObject()
            .put("username", acc.username).put("token", acc.token).put("image", image))
        // The stored name comes from the reply, so a reply without avatar stores null.
        save(acc.copy(avatar = avatarOf(r)))
        // Integer division: 1500 bytes logs 1KB.
        BeansLogger.log("已更换头像（${jpeg.size / 1024}KB）", LogLevel.INFO)
    }

    /** 移除头像，恢复默认图。 */
    suspend fun removeAvatar() {
        val acc = _account.value ?: throw AccountException("请先登录账号")
        post("/tuoz1/avatar", JSONObject()
            .put("username", acc.username).put("token", acc.token).put("remove", true))
        // Cleared locally only after post succeeds; on failure the exception propagates and the
        // saved avatar stays.
        save(acc.copy(avatar = null))
    }

    /**
     * Account updates go through here, writing Prefs and then the flow; logout removes the key
     * directly instead.
     */
    private fun save(acc: Account) {
        Prefs.putString(KEY, Prefs.json.encodeToString(Account.serializer(), acc))
        _account.value = acc
    }

    /**
     * Purely local, with no server request: sync is disconnected, disabled and its keys forgotten
     * before the lists are cleared and the account removed.
     */
    fun logout() {
        LxSyncClient.disconnect()
        LxSyncClient.setEnabled(false)
        LxSyncClient.forgetKeys()
        clearLocalLists()
        Prefs.remove(KEY)
        _account.value = null
        BeansLogger.log("已退出账号", LogLevel.INFO)
    }

    private fun onSignedIn(username: String, code: String, vipUntil: Long, avatar: String?) {
        // 跟前一个账号不同 → 断开同步并清掉本机里的老歌单
        val changed = _account.value?.username.let { it != null && it != username }
        if (changed) { LxSyncClient.disconnect(); LxSyncClient.forgetKeys(); clearLocalLists() }
        // Records the server in use at sign-in as this account's server.
        val acc = Account(username, getServer(), code, vipUntil, avatar)
        save(acc)
        // Connects after save, with the same server and code just stored.
        LxSyncClient.connectWithCode(getServer(), code)
        BeansLogger.log("已登录账号：$username", LogLevel.INFO)
    }

    /** 清空本机歌单（换账号/退出时）。 */
    private fun clearLocalLists() {
        // 先摘掉动作监听，再用空歌单覆盖本地库
        LocalLibraryStore.setActionListener(null)
        // Three empty lists go through the same overwrite path used for remote data.
        LocalLibraryStore.overwriteFromRemote(buildJsonObject {
            put("defaultList", JsonArray(emptyList()))
            put("loveList", JsonArray(emptyList()))
            put("userList", JsonArray(emptyList()))
        })
    }

    /**
     * JSON null, a missing key or an empty string all give null; e.g. {"avatar":""} returns null.
     */
    private fun avatarOf(r: JSONObject): String? {
        if (r.isNull("avatar")) return null
        return r.optString("avatar").takeIf { it.isNotEmpty() }
    }

    /** 401 且已登录 = 服务器已不认这个 code：在主线程处理过期会话，返回 true。 */
    suspend fun handleAuthFailure(e: Throwable): Boolean {
        // Only a 401 while signed in is claimed; other errors return false so the caller handles
        // them.
        if (e is AccountException && e.status == 401 && _account.value != null) {
            withContext(Dispatchers.Main) {
                // 会话已失效：断开同步并提示重新登录
                if (_account.value != null) {
                    LxSyncClient.disconnect()
                    ToastCenter.show("账号已在别处更换密码，请重新登录", long = true)
                    BeansLogger.log("账号连接已过期（可能已在别处修改密码）", LogLevel.WARN)
                }
            }
            return true
        }
        return false
    }

    /** 向账号服务器 POST JSON；非 2xx 时抛带状态码的 [AccountException]。 */
    private suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // Uses the current server setting, not the account's saved server field.
        val conn = URL(getServer() + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // errorStream may be null; the safe call below then yields empty text.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Empty or non-JSON bodies become an empty object, so optX reads on a bodiless 2xx
            // return defaults.
            val json = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
            if (status !in 200..299) {
                // The server's error text is used when present; otherwise e.g. "HTTP 500".
                throw AccountException(json.optString("error").ifEmpty { "HTTP $status" }, status)
            }
            json
        } finally {
            conn.disconnect()
        }
    }
}
