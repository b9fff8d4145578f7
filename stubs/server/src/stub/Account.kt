/*
 * STAND-IN (not part of the app) for the app's own account server, the /tuoz1 routes of this server, and
 * for the update server's manifest (music.example:8443/version.json, read from
 * stubs/server/version.json). A billing stand-in: it answers unpaid. vipUntil stays 0 and every
 * redeem code is refused; only code among the tests may set an account's vipUntil.
 */
package stub

import kotlinx.serialization.Serializable
import org.json.JSONObject
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@Serializable
class StubAccount(val username: String, var password: String, var code: String) {
    @Volatile var vipUntil = 0L
    var avatar: String? = null
}

/** The accounts the stand-in keeps, by username; an account's code is its current connection code. */
object Accounts {
    val byName = ConcurrentHashMap<String, StubAccount>()
    fun byCode(code: String?): StubAccount? = byName.values.firstOrNull { it.code == code }
}

/** Read by the source route: a member is an account whose vipUntil lies ahead. */
fun isMember(code: String?): Boolean = (Accounts.byCode(code)?.vipUntil ?: 0L) > System.currentTimeMillis()

/** The username a connection code belongs to, or null for a stale or unknown code. */
fun accountOfCode(code: String?): String? = Accounts.byCode(code)?.username

private val avatars = ConcurrentHashMap<String, ByteArray>()
private val avatarSeq = AtomicInteger()

private fun err(msg: String, code: Int) = json(JSONObject().put("error", msg), code)
private fun newCode() = UUID.randomUUID().toString().replace("-", "")
private fun signedIn(a: StubAccount) = JSONObject().put("username", a.username).put("code", a.code)
    .put("vipUntil", a.vipUntil).put("avatar", a.avatar ?: JSONObject.NULL).put("now", System.currentTimeMillis())

fun registerAccount(s: StubServer) {
    StubState.kept("accounts") { Accounts.byName.toMap() }?.let(Accounts.byName::putAll)
    StubState.kept("avatars") { avatars.mapValues { Base64.getEncoder().encodeToString(it.value) } }
        ?.forEach { (k, v) -> avatars[k] = Base64.getDecoder().decode(v) }
    StubState.kept("avatarSeq") { avatarSeq.get() }?.let(avatarSeq::set)
    s.host("music.example") { r ->
        val f = File(System.getProperty("beans.stub.catalog") ?: "stubs/server/catalog.json").resolveSibling("version.json")
        if (r.path == "/version.json") text(f.readText(), type = "application/json") else null
    }
    s.local { r ->
        if (r.path.startsWith("/tuoz1/avatar/") && r.method == "GET") {
            return@local avatars[r.path.substringAfterLast('/')]?.let { bytes(it, "image/jpeg") } ?: err("没有这个头像", 404)
        }
        if (!r.path.startsWith("/tuoz1/") || r.path == "/tuoz1/source") return@local null
        val b = r.bodyJson ?: JSONObject()
        val name = b.optString("username")
        val acc = Accounts.byName[name]
        when (r.path) {
            "/tuoz1/register" -> {
                val pw = b.optString("password")
                if (name.isBlank() || pw.isEmpty()) return@local err("用户名和密码不能为空", 400)
                val a = StubAccount(name, pw, newCode())
                if (Accounts.byName.putIfAbsent(name, a) != null) err("用户名已被占用", 409) else json(signedIn(a))
            }
            "/tuoz1/login" ->
                if (acc == null || acc.password != b.optString("password")) err("用户名或密码错误", 403) else json(signedIn(acc))
            "/tuoz1/password" -> {
                val pw = b.optString("newPassword")
                when {
                    acc == null || acc.password != b.optString("password") -> err("原密码不对", 403)
                    pw.isEmpty() -> err("新密码不能为空", 400)
                    // 新 code 一发，旧 code 全部作废
                    else -> { acc.password = pw; acc.code = newCode(); json(JSONObject().put("code", acc.code)) }
                }
            }
            "/tuoz1/shop" -> {
                val shop = Catalog.root.getJSONObject("shop")
                json(JSONObject(shop.toString()).put("qrImages", listOf(s.imageUrl("shop-qr"))))
            }
            else -> {
                // 其余接口都要有效的 code
                if (acc == null || acc.code != b.optString("token")) return@local err("连接码已失效", 401)
                when (r.path) {
                    "/tuoz1/me" -> json(signedIn(acc).apply { remove("code") })
                    "/tuoz1/redeem" -> err("兑换码无效", 400)
                    "/tuoz1/avatar" -> {
                        acc.avatar?.let { avatars.remove(it) }
                        acc.avatar = if (b.optBoolean("remove")) null else "a${avatarSeq.incrementAndGet()}.jpg".also {
                            avatars[it] = Base64.getDecoder().decode(b.getString("image"))
                        }
                        json(JSONObject().put("avatar", acc.avatar ?: JSONObject.NULL))
                    }
                    else -> null
                }
            }
        }
    }
}
