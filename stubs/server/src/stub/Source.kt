/*
 * STAND-IN (not part of the app) for the built-in source: the account server's /tuoz1/source,
 * which hands its one LX-style script to members only (membership is the account stand-in's
 * state, isMember in Account.kt), and the host that script resolves song URLs through,
 * source.tuoz1.example/url, answering from the catalogue with the stand-in's own audio.
 */
package stub

import org.json.JSONObject
import java.security.MessageDigest

/** The script /tuoz1/source serves; it asks [SOURCE_HOST] for each URL and steps down through info.fallbackTypes. */
val BUILTIN_SCRIPT = """/*!
 * @name tuoz1 整合音源
 * @description 托子音乐内置源（stand-in）
 * @version 1.0.0
 * @author tuoz1
 */
// tuoz1:fallbackTypes
const { EVENT_NAMES, request, on, send } = lx
const names = { kw: '酷我音乐', mg: '咪咕音乐', tx: 'QQ音乐', wy: '网易云音乐', kg: '酷狗音乐' }
const qualitys = ['128k', '320k', 'flac', 'flac24bit']
const getUrl = (source, m, type) => new Promise((resolve, reject) => {
  const q = 'source=' + source + '&id=' + encodeURIComponent(source === 'kg' ? m.hash : m.songmid) + '&type=' + type +
    '&name=' + encodeURIComponent(m.name) + '&singer=' + encodeURIComponent(m.singer)
  request('https://source.tuoz1.example/url?' + q, { method: 'get', timeout: 10000 }, (err, resp, body) => {
    if (err) return reject(err)
    if (!body || body.code !== 0) return reject(new Error((body && body.msg) || 'HTTP ' + resp.statusCode))
    resolve({ url: body.url, type: body.type })
  })
})
on(EVENT_NAMES.request, ({ source, action, info }) => {
  if (action !== 'musicUrl' || !names[source]) return Promise.reject(new Error('不支持的请求'))
  const types = [info.type].concat(info.fallbackTypes || [])
  const next = i => getUrl(source, info.musicInfo, types[i]).catch(e => i + 1 < types.length ? next(i + 1) : Promise.reject(e))
  return next(0)
})
const sources = {}
Object.keys(names).forEach(k => { sources[k] = { name: names[k], type: 'music', actions: ['musicUrl'], qualitys } })
send(EVENT_NAMES.inited, { status: true, openDevTools: false, sources })
"""

const val SOURCE_HOST = "source.tuoz1.example"

private val scriptSha: String by lazy {
    MessageDigest.getInstance("SHA-256").digest(BUILTIN_SCRIPT.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** The catalogue field that holds each platform's song id. */
private val idFields = mapOf("kw" to "kuwoId", "mg" to "miguId", "tx" to "qqMid", "wy" to "neteaseId", "kg" to "kugouHash")

fun registerSource(s: StubServer) {
    s.local { r ->
        if (r.path != "/tuoz1/source") return@local null
        val b = r.bodyJson ?: JSONObject()
        val code = b.optString("token")
        when {
            accountOfCode(code) != b.optString("username") -> json(JSONObject().put("error", "连接码已失效"), 401)
            !isMember(code) -> json(JSONObject().put("error", "内置音源仅限会员"), 403)
            b.optString("have") == scriptSha -> json(JSONObject().put("unchanged", true))
            else -> json(JSONObject().put("sha", scriptSha).put("script", BUILTIN_SCRIPT))
        }
    }
    s.host(SOURCE_HOST) { r ->
        if (r.path != "/url") return@host null
        val field = idFields[r.query("source")] ?: return@host json(JSONObject().put("code", 400).put("msg", "不支持的平台"))
        val id = r.query("id").orEmpty()
        val singer = r.query("singer").orEmpty()
        // By the platform's id, else by name and singer.
        val song = Catalog.songs.firstOrNull { id.isNotEmpty() && it.opt(field)?.toString() == id }
            ?: Catalog.search(r.query("name").orEmpty()).firstOrNull { c -> Catalog.artistNames(c).any { singer.contains(it) } }
        val type = r.query("type")
        when {
            song == null -> json(JSONObject().put("code", 404).put("msg", "没有这首歌"))
            // The stand-in's audio is 16-bit, so 24-bit is refused.
            type !in listOf("128k", "320k", "flac") -> json(JSONObject().put("code", 404).put("msg", "没有 $type 音质"))
            else -> json(JSONObject().put("code", 0).put("url", s.audioUrl(song.getString("key"))).put("type", type))
        }
    }
}
