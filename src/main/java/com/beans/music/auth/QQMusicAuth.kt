/*
 * Keeps the QQ Music login: a cookie map shared by every request, values derived from it on each
 * read (uin, music key, g_tk), and state flows the UI watches. A session starts in one of two
 * ways. One is a QR scan: fetchQRCode, then repeated pollInternal calls until SUCCESS, which
 * follows the check_sig URL, trades p_skey for an OAuth code and passes it to loginWithOAuthCode.
 * The other is a pasted cookie header, which is verified before it is stored. keepAlive and
 * recoverIfExpired renew or recheck the credentials under one mutex, and set expired when the
 * server gives a definite rejection. logout wipes memory, the flows and the Prefs keys, then
 * signals loginDidUpdate.
 */
package com.beans.music.auth

import com.beans.music.api.QQMusicApi
import com.beans.music.core.ApiException
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.HttpResult
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.core.parseSetCookies
import com.beans.music.core.urlEncode
import java.io.IOException
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * QQ 音乐登录态：cookie 与凭据、扫码登录、校验 / 续期 / 过期恢复、退出。
 * 流程的主体在 auth/ 下的 QQMusicAuth*.kt 里。
 */
object QQMusicAuth {
    /**
     * Prefs keys for the login; logout removes all five together.
     */
    private const val COOKIE_KEY = "beans.qqmusic.cookie.v1"
    private const val NICK_KEY = "beans.qqmusic.nickname.v1"
    private const val REFRESH_KEY = "beans.qqmusic.refresh.v1"
    private const val FRESH_KEY = "beans.qqmusic.fresh.v1"
    private const val VIP_KEY = "beans.qqmusic.vip.v1"
    // 距上次拿到新凭证超过 12 小时，保活时主动续期一次
    private const val RENEW_AFTER_MS = 12 * 3_600_000L

    /**
     * Outcome of one pollInternal call. SUCCESS and EXPIRED also clear qrsig, so later polls
     * return EXPIRED until fetchQRCode runs again.
     */
    enum class ScanState { WAITING, SCANNED, SUCCESS, EXPIRED, REFUSED, FAILED }

    /**
     * Background scope for follow-up fetches after a login. SupervisorJob keeps one failed child
     * from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Makes recoverIfExpired run one caller at a time, so two renewals never overlap.
     */
    private val recoverLock = Mutex()

    @Volatile var cookies: Map<String, String> = Prefs.stringMap(COOKIE_KEY)
    /**
     * Signature of the QR code now on screen. Empty means no active code, and pollInternal treats
     * that as expired.
     */
    @Volatile var qrsig: String = ""
    /** 当前二维码已记过日志的状态。 */
    internal val scanFresh: MutableSet<ScanState> = java.util.Collections.synchronizedSet(mutableSetOf())

    /**
     * Starts true when the stored cookies hold a uin and a music key; no network check is made.
     */
    internal val _isLoggedIn = MutableStateFlow(loginValidationMessage(cookies) == null)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()
    internal val _nickname = MutableStateFlow(Prefs.string(NICK_KEY).orEmpty())
    val nickname: StateFlow<String> = _nickname.asStateFlow()
    private val _vip = MutableStateFlow(Prefs.string(VIP_KEY))
    /** 绿钻等会员名；不是会员为 null。 */
    val vip: StateFlow<String?> = _vip.asStateFlow()
    /**
     * Set only by verifyLogin while logged in. markLoginFresh, importCookies and logout clear it.
     */
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()
    /**
     * The extra buffer lets non-suspending callers such as logout and importCookies use tryEmit
     * without waiting for collectors.
     */
    internal val _loginDidUpdate = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val loginDidUpdate: SharedFlow<Unit> = _loginDidUpdate.asSharedFlow()

    val webCookieNames: Set<String> = setOf(
        "uin", "p_uin", "wxuin", "qqmusic_key", "qm_keyst", "musickey", "music_key", "wxskey", "p_skey", "skey",
        "wxopenid", "wxrefresh_token", "login_type", "tmeLoginType", "euin", "psrf_qqrefresh_token", "psrf_qqopenid",
    )

    // ── 凭据 ──────────────────────────────────────────────────────────────────

    val loggedIn: Boolean get() = _isLoggedIn.value

    /** 纯数字 QQ 号：cookie 里的 `o0123` 去掉前缀与前导零。 */
    val uin: String
        get() = (cookies["uin"] ?: cookies["p_uin"] ?: cookies["wxuin"]).orEmpty().trimStart('o', 'O').trimStart('0')

    /**
     * Falls back to 0 when uin is empty or not a number. For example, cookie uin "o0123456" gives
     * uin "123456" and rawUin 123456.
     */
    val rawUin: Long get() = uin.toLongOrNull() ?: 0L

    /**
     * Takes the first non-empty value of the four key cookies, in this order; empty string if none
     * has one.
     */
    val loginKey: String
        get() = listOf("qqmusic_key", "qm_keyst", "musickey", "music_key").firstNotNullOfOrNull { cookies[it]?.ifEmpty { null } }.orEmpty()

    /** g_tk：对 p_skey（没有就用音乐 key）做 5381 散列。 */
    val gtk: Long get() = hash((cookies["p_skey"] ?: cookies["skey"])?.ifEmpty { null } ?: loginKey, 5381L)

    /**
     * Request header built from the current map in insertion order. For example, {uin=o1, skey=x}
     * gives "uin=o1; skey=x".
     */
    val cookieHeader: String get() = cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }

    fun hasCookie(name: String): Boolean = !cookies[name].isNullOrEmpty()

    /**
     * Any one of the three signals marks a WeChat login; otherwise clientComm sends the QQ login
     * type.
     */
    val isWeChatLogin: Boolean get() = hasCookie("wxuin") || cookies["login_type"] == "2" || cookies["tmeLoginType"] == "1"

    /**
     * Shift-add string hash, used with start 5381 for g_tk and start 0 for ptqrtoken. The Long may
     * wrap, and the final mask keeps 31 bits so the result is never negative. From start 0, "a"
     * gives 97, and "ab" gives 97 + (97 shl 5) + 98 = 3299.
     */
    internal fun hash(s: String, start: Long): Long {
        var h = start
        for (c in s) h += (h shl 5) + c.code
        return h and 0x7fffffffL
    }

    /** 缺 uin 或音乐凭证时给出原因；齐全返回 null。 */
    fun loginValidationMessage(cookies: Map<String, String>): String? = when {
        // The uin is checked first, so a map missing both the uin and the key gets only the uin
        // message.
        listOf("uin", "p_uin", "wxuin").all { cookies[it].isNullOrEmpty() } -> "Cookie 里没有 uin（QQ 号），请确认已在 y.qq.com 登录"
        listOf("qqmusic_key", "qm_keyst", "musickey", "music_key").all { cookies[it].isNullOrEmpty() } ->
            "Cookie 里没有音乐登录凭证（qqmusic_key / qm_keyst），请确认已在 y.qq.com 登录"
        else -> null
    }

    /**
     * Merges this reply's Set-Cookie values over the current map, with new values replacing old
     * ones of the same name. Empty values are dropped, so a cleared cookie in a reply cannot wipe
     * a stored one.
     */
    fun collectCookies(resp: HttpResult) {
        cookies = cookies + resp.setCookies.parseSetCookies().filterValues { it.isNotEmpty() }
    }

    /**
     * Stores only a non-empty refresh_key or refresh_token. If both are absent, the saved refresh
     * info is left as it was.
     */
    fun saveRefreshInfo(data: JSONObject) {
        val info = listOf("refresh_key", "refresh_token").associateWith { data.optString(it) }.filterValues { it.isNotEmpty() }
        if (info.isNotEmpty()) Prefs.putStringMap(REFRESH_KEY, info)
    }

    /**
     * Stamps the time that keepAlive compares with RENEW_AFTER_MS.
     */
    fun markLoginFresh() {
        Prefs.putString(FRESH_KEY, System.currentTimeMillis().toString())
        _expired.value = false
    }

    /**
     * Common request block for musicu calls. uin, authst and g_tk are recomputed from the cookie
     * map on every call, so build it only after the cookies it should carry are in place.
     */
    fun clientComm(wechat: Boolean = isWeChatLogin): JSONObject = JSONObject()
        .put("ct", 11).put("cv", 13020508).put("v", 13020508).put("tmeAppID", "qqmusic")
        .put("format", "json").put("inCharset", "utf-8").put("outCharset", "utf-8")
        .put("uin", rawUin).put("qq", uin).put("authst", loginKey)
        .put("tmeLoginType", if (wechat) "1" else "2").put("g_tk", gtk)

    /**
     * Sends the cookie header as it stands at call time.
     */
    suspend fun musicu(req: JSONObject): JSONObject = QQMusicApi.musicu(req, cookieHeader)

    // ── 校验 / 续期 ────────────────────────────────────────────────────────────

    /** 三态：true 有效，false 明确过期（记入 [expired]），null 判断不出。 */
    suspend fun verifyLogin(): Boolean? = verifyLoginCore().also { if (it != null && loggedIn) _expired.value = !it }

    /** 续期换新凭证；续不上再校验一次，明确过期时记入 [expired]。返回是否换到了新凭证。 */
    suspend fun recoverIfExpired(): Boolean {
        // The whole renew-or-verify step holds the lock. A caller that waited still runs its own
        // attempt once the lock is free.
        recoverLock.withLock {
            if (!loggedIn) return false
            // A successful renewal is enough. verifyLogin is reached only when renewal fails, to
            // decide whether expired should be set.
            if (refreshLoginCore()) return true
            verifyLogin()
            return false
        }
    }

    /** 启动和网络恢复时：凭证旧了先续期，再校验，过期就恢复。 */
    suspend fun keepAlive() {
        if (!loggedIn) return
        // A missing or unparsable stamp counts as 0, so the credentials are treated as old and
        // renewed first.
        val freshAt = Prefs.string(FRESH_KEY)?.toLongOrNull() ?: 0L
        // Renews when the last fresh credential is over 12 hours old (43,200,000 ms). If the
        // renewal succeeds, no extra check is needed; otherwise it falls through to verifyLogin.
        if (System.currentTimeMillis() - freshAt > RENEW_AFTER_MS && recoverIfExpired()) return
        // Only a definite false starts recovery. A null result (cannot tell) leaves everything as
        // it is.
        if (verifyLogin() == false) recoverIfExpired()
    }

    // ── 资料 / 会员 ────────────────────────────────────────────────────────────

    internal suspend fun fetchProfileInternal() {
        // A null result from QQMusicApi.attempt returns early and leaves the stored nickname
        // unchanged.
        val r = QQMusicApi.attempt { musicu(reqOf("music.UserInfo.userInfoServer", "GetLoginUserInfo")) } ?: return
        val nick = r.optJSONObject("req_0")?.optJSONObject("data")?.optString("nick").orEmpty()
        // An empty nick is ignored, so a sparse reply does not blank the saved name.
        if (nick.isEmpty()) return
        _nickname.value = nick
        Prefs.putString(NICK_KEY, nick)
    }

    internal suspend fun fetchVIPStatusInternal() {
        val r = QQMusicApi.attempt { musicu(reqOf("VipLogin.VipLoginInter", "vip_login_base")) } ?: return
        // A req_0 code other than 0, or no data, is treated as no answer and keeps the previous
        // VIP label.
        val data = r.optJSONObject("req_0")?.takeIf { it.optInt("code", -1) == 0 }?.optJSONObject("data") ?: return
        // With vip_flag 1 the label is vip_name, or 绿钻 when that is empty. Any other flag sets the
        // label to null.
        val name = if (data.optInt("vip_flag") == 1) data.optString("vip_name").ifEmpty { "绿钻" } else null
        _vip.value = name
        Prefs.putString(VIP_KEY, name)
    }

    /**
     * Delegates to fetchProfileInternal and adds no handling of its own.
     */
    internal suspend fun fetchProfile() {
        fetchProfileInternal()
    }

    /**
     * Delegates to fetchVIPStatusInternal and adds no handling of its own.
     */
    internal suspend fun fetchVIPStatus() {
        fetchVIPStatusInternal()
    }

    /**
     * Builds a one-request body with an empty param under req_0, the same key both fetch methods
     * read from the reply.
     */
    private fun reqOf(module: String, method: String) = JSONObject().put("comm", clientComm())
        .put("req_0", JSONObject().put("module", module).put("method", method).put("param", JSONObject()))

    // ── 扫码登录 ───────────────────────────────────────────────────────────────

    suspend fun fetchQRCode(): ByteArray {
        // Cleared first so any failure below leaves no signature from an earlier code.
        qrsig = ""
        // Locale.US keeps the decimal point, e.g. "0.483920", whatever the device locale.
        val t = String.format(Locale.US, "%.6f", Random.nextDouble(0.0, 1.0))
        // daid and pt_3rd_aid here match the values sent in pollInternal, and pt_3rd_aid matches
        // client_id in finishQRLogin.
        val url = "https://ssl.ptlogin2.qq.com/ptqrshow" +
            "?appid=YOUR_APP_ID&e=2&l=M&s=3&d=72&v=4&t=$t&daid=383&pt_3rd_aid=YOUR_THIRD_PARTY_APP_ID"
        val reqHeaders = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
            "Referer" to "https://xui.ptlogin2.qq.com/",
        )
        // Network and bad-URL errors are rethrown as ApiException with a message for display. A
        // non-2xx reply does not throw here; it is caught by the qrsig check below.
        val resp = try {
            Http.get(url, reqHeaders, Http.noRedirectClient)
        } catch (e: IOException) {
            throw ApiException("网络异常：${e.message ?: e.javaClass.simpleName}")
        } catch (e: IllegalArgumentException) {
            throw ApiException("请求地址无效")
        }

        // A new code starts with no states logged, so each state is logged once per code.
        scanFresh.clear()
        // The reply's cookies are merged into the login cookie map, which is where qrsig is then
        // read from.
        collectCookies(resp)
        // The QR signature arrives as a cookie and is needed to poll the scan state.
        qrsig = cookies["qrsig"].orEmpty()
        // The image body is only returned once a signature has been set.
        if (qrsig.isEmpty()) throw ApiException("获取 QQ 二维码失败，请检查网络后重试")
        return resp.body
    }

    /** 查一次扫码状态；确认后取 check_sig 的 cookie → 授权码 → 音乐凭证。 */
    internal suspend fun pollInternal(): ScanState {
        // Covers a code that was never fetched, or was cleared after SUCCESS or EXPIRED.
        if (qrsig.isEmpty()) return ScanState.EXPIRED
        // ptqrtoken is qrsig hashed from start 0. action carries the current time, so each poll
        // URL differs.
        val url = "https://ssl.ptlogin2.qq.com/ptqrlogin?u1=${urlEncode("https://graph.qq.com/oauth2.0/login_jump")}" +
            "&ptqrtoken=${hash(qrsig, 0L)}&ptredirect=0&h=1&t=1&g=1&from_ui=1&ptlang=2052" +
            "&action=0-0-${System.currentTimeMillis()}&js_type=1&pt_uistyle=40&aid=YOUR_APP_ID&daid=383&pt_3rd_aid=YOUR_THIRD_PARTY_APP_ID"
        // Only qrsig is sent as a cookie, not the login map. A null result from attempt gives
        // FAILED and keeps qrsig, so polling can continue.
        val r = QQMusicApi.attempt {
            Http.get(url, mapOf("Cookie" to "qrsig=$qrsig", "Referer" to "https://xui.ptlogin2.qq.com/"), Http.noRedirectClient)
        } ?: return ScanState.FAILED
        // ptuiCB('状态码','0','跳转地址','0','提示','昵称')
        val args = Regex("'([^']*)'").findAll(r.text).map { it.groupValues[1] }.toList()
        val state = when (args.firstOrNull()) {
            "66" -> ScanState.WAITING
            "67" -> ScanState.SCANNED
            "65" -> ScanState.EXPIRED
            "68" -> ScanState.REFUSED
            "0" -> if (finishQRLogin(args.getOrNull(2).orEmpty(), args.getOrNull(5).orEmpty())) ScanState.SUCCESS else ScanState.FAILED
            else -> ScanState.FAILED
        }
        // add returns false for a state already logged for this code, so repeated WAITING polls
        // are logged once.
        if (scanFresh.add(state)) BeansLogger.log("QQ 扫码状态：$state", LogLevel.DEBUG)
        // REFUSED and FAILED keep qrsig, so the same code can still be polled.
        if (state == ScanState.SUCCESS || state == ScanState.EXPIRED) qrsig = ""
        return state
    }

    private suspend fun finishQRLogin(checkSigURL: String, nick: String): Boolean {
        // Without a URL there is nothing to follow, and the login counts as failed.
        if (checkSigURL.isEmpty()) return false
        // Following check_sig without redirects collects p_skey and the other web cookies from
        // that very reply into the map.
        collectCookies(Http.get(checkSigURL, client = Http.noRedirectClient))
        // Without p_skey no g_tk can be formed for the authorize form.
        val pskey = cookies["p_skey"] ?: return false
        val form = "response_type=code&client_id=YOUR_THIRD_PARTY_APP_ID" +
            "&redirect_uri=${urlEncode("https://y.qq.com/portal/wx_redirect.html?login_type=1&surl=https://y.qq.com/")}" +
            "&scope=get_user_info&state=state&from_ptlogin=1&src=1&update_auth=1&openapi=1010_1030" +
            "&g_tk=${hash(pskey, 5381L)}&auth_time=${System.currentTimeMillis()}&ui=${QQMusicApi.deviceGuid}"
        // Redirects stay off, so the Location header carrying the OAuth code can be read from this
        // reply.
        val auth = Http.postRaw("https://graph.qq.com/oauth2.0/authorize", form, "application/x-www-form-urlencoded",
            mapOf("Cookie" to cookieHeader), Http.noRedirectClient)
        // Takes the first code= value in Location, e.g. "…?code=ABC&state=state" gives "ABC". No
        // match means failure.
        val code = Regex("[?&]code=([^&]+)").find(auth.header("Location").orEmpty())?.groupValues?.get(1) ?: return false
        // The scan's nickname is shown at once, before loginWithOAuthCode runs; it is not written
        // to Prefs here.
        if (nick.isNotEmpty()) _nickname.value = nick
        // A null result from loginWithOAuthCode is taken as success.
        return loginWithOAuthCode(code) == null
    }

    /**
     * OAuth code login step that refreshes VIP status via fetchVIPStatus.
     */
    internal suspend fun loginWithOAuthCodeRefreshVIPStatus() {
        fetchVIPStatus()
    }

    /**
     * OAuth code login step that refreshes profile data via fetchProfile.
     */
    internal suspend fun loginWithOAuthCodeRefreshProfile() {
        fetchProfile()
    }

    // ── 粘贴 cookie / 退出 ─────────────────────────────────────────────────────

    /** 从粘贴的整段 Cookie 登录；失败返回可展示的原因。 */
    suspend fun importCookies(header: String): String? {
        // The pasted text is passed to QQWebLogin.harvest as a single source keyed "paste".
        val harvested = QQWebLogin.harvest(mapOf("paste" to header))
        loginValidationMessage(harvested)?.let { return it }
        // The old map is kept so a rejected paste can be rolled back.
        val saved = cookies
        cookies = harvested
        // Set before verifying, because verifyLogin only records expiry while loggedIn is true.
        _isLoggedIn.value = true
        // A null result (cannot tell) is accepted like true. Only a definite rejection restores
        // the previous cookies and login flag.
        if (verifyLogin() == false) {
            cookies = saved
            _isLoggedIn.value = loginValidationMessage(saved) == null
            return "这份 Cookie 已失效，请在 y.qq.com 重新登录后再复制"
        }
        // The pasted cookies are persisted only after verification has not rejected them.
        Prefs.putStringMap(COOKIE_KEY, cookies)
        _expired.value = false
        _loginDidUpdate.tryEmit(Unit)
        BeansLogger.log("QQ 登录成功（粘贴 Cookie）", LogLevel.INFO)
        // Profile and VIP fetches run in the background, so importCookies returns without waiting
        // for them.
        scope.launch { importCookiesRefreshProfile() }
        scope.launch { importCookiesRefreshVIPStatus() }
        return null
    }

    /**
     * Cookie import step that refreshes VIP status through fetchVIPStatus.
     */
    internal suspend fun importCookiesRefreshVIPStatus() {
        fetchVIPStatus()
    }

    /**
     * Cookie import step that refreshes profile data through fetchProfile.
     */
    internal suspend fun importCookiesRefreshProfile() {
        fetchProfile()
    }

    /**
     * Memory, flows and Prefs are cleared before loginDidUpdate is emitted, so listeners see the
     * logged-out state.
     */
    fun logout() {
        cookies = emptyMap()
        _isLoggedIn.value = false
        _nickname.value = ""
        _vip.value = null
        _expired.value = false
        listOf(COOKIE_KEY, NICK_KEY, REFRESH_KEY, FRESH_KEY, VIP_KEY).forEach { Prefs.remove(it) }
        _loginDidUpdate.tryEmit(Unit)
        BeansLogger.log("QQ 已退出登录", LogLevel.INFO)
    }
}
