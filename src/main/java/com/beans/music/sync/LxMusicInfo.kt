/*
 * Converts between Song objects and LX musicInfo JSON in both directions. build assembles
 * per-source JSON, and common supplies the shared top-level fields. parse, toJson, lxId and ensure
 * prefer the string cached in Song.lxInfo and fall back to build. toSong reverses the mapping: it
 * reads top-level and meta fields through str, parses interval text, and uses stableId to derive
 * Long ids when no numeric id exists. oldMusicInfo flattens the same JSON into the older org.json
 * field layout.
 */
package com.beans.music.sync

import com.beans.music.model.Song
import com.beans.music.model.SongSource

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

import org.json.JSONArray
import org.json.JSONObject

/**
 * LX 协议 MusicInfo：[Song] 与 musicInfo JSON 互转。
 *
 * - musicInfo 顶层：`{ id, source, name, singer, interval("MM:SS"), meta{...} }`，
 *   构建结果以字符串形式缓存在 [Song.lxInfo]。
 *
 * 来源：`wy`=网易、`tx`=QQ、`kg`=酷狗、`kw`=酷我、`mg`=咪咕、`local`=本地、`bili`=B 站。
 */
object LxMusicInfo {

    /**
     * ignoreUnknownKeys lets imported musicInfo carry extra fields without breaking decoding. This
     * instance is also what parse uses.
     */
    val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /** 解析缓存串为 JsonObject；空/非法返回 null。 */
    fun parse(raw: String?): JsonObject? {
        if (raw == null) return null
        // Malformed text, empty text or a non-object top level (such as an array) all throw inside
        // runCatching and come back as null.
        return runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
    }

    /**
     * musicInfo 的 id（字符串）。
     * 优先取 [Song.lxInfo] 缓存的 id；无缓存时现场用 [build] 构建。
     */
    fun lxId(song: Song): String {
        // A cached id wins even if the song's fields have changed since lxInfo was written.
        parse(song.lxInfo)?.str("id")?.let { return it }
        return build(song).str("id")!!
    }

    /**
     * 把 [song] 的 musicInfo 缓存补齐：已缓存直接返回原对象；未缓存则用 [build]
     * 构建并写回 copy。
     */
    fun ensure(song: Song): Song =
        if (song.lxInfo != null) song else song.copy(lxInfo = build(song).toString())

    /**
     * 把 [song] 转成 LX musicInfo：优先解析 [Song.lxInfo] 缓存，没有则现场按源构建。
     */
    fun toJson(song: Song): JsonObject {
        // The cached JSON is returned as stored, including any fields build would not produce.
        return parse(song.lxInfo) ?: build(song)
    }

    /** 秒数 → `MM:SS` 展示串；负数按 0。 */
    private fun interval(seconds: Double): String {
        // toInt truncates toward zero: 125.9 becomes 125, which prints as "02:05", and -3 is
        // clamped to "00:00". Minutes are not capped, so 6000 seconds prints as "100:00".
        val sec = seconds.toInt().coerceAtLeast(0)
        return String.format("%02d:%02d", sec / 60, sec % 60)
    }

    /**
     * 音质数组 + `_qualitys` 映射，`size` 写 JSON null。
     *
     * `extra=false` → `128k/320k`；`extra=true` → `128k/320k/flac`。
     */
    private fun qualitys(extra: Boolean): Pair<JsonArray, JsonObject> {
        val types = if (extra) listOf("128k", "320k", "flac")
            else listOf("128k", "320k")
        val arr = buildJsonArray {
            for (t in types) add(buildJsonObject {
                put("type", t)
                put("size", JsonNull)
            })
        }
        // The same types appear twice: once as an ordered array of {type, size} objects, and once
        // in this map keyed by type.
        val map = buildJsonObject {
            for (t in types) put(t, buildJsonObject { put("size", JsonNull) })
        }
        return arr to map
    }

    /** 按源构建 musicInfo。 */
    fun build(song: Song): JsonObject {
        // The array and map are computed once and reused by the NETEASE, QQ, KUWO and MIGU
        // branches. KUGOU builds its own hashed variant.
        val (qualityList, qualityMap) = qualitys(false)
        return when (song.source) {
            SongSource.NETEASE -> buildJsonObject {
                // The numeric id becomes both "wy_<id>" and meta.songId.
                put("id", "wy_${song.id}")
                common(song, "wy")
                put("meta", buildJsonObject {
                    put("songId", song.id)
                    put("albumName", song.album)
                    put("picUrl", song.coverURL)
                    put("qualitys", qualityList)
                    put("_qualitys", qualityMap)
                    put("albumId", "")
                })
            }
            SongSource.QQ -> {
                // qqMid is preferred for the LX id and songId, while meta.id keeps the numeric id;
                // toSong reads that numeric id back. strMediaMid falls back to the same songId.
                val songId = song.qqMid ?: song.id.toString()
                buildJsonObject {
                    put("id", "tx_$songId")
                    common(song, "tx")
                    put("meta", buildJsonObject {
                        put("songId", songId)
                        put("albumName", song.album)
                        put("picUrl", song.coverURL)
                        put("qualitys", qualityList)
                        put("_qualitys", qualityMap)
                        put("albumId", "")
                        put("strMediaMid", song.qqMediaMid ?: songId)
                        put("albumMid", "")
                        put("id", song.id) // 数字 id
                    })
                }
            }
            SongSource.KUGOU -> {
                // A null or empty hash becomes "", which leaves the id with a trailing underscore.
                // For example, id 42 with no album audio id and hash "ABC" gives "42_ABC", but
                // with no hash gives "42_".
                val hash = song.kugouHash?.takeIf { it.isNotEmpty() } ?: ""
                val songId = song.kugouAlbumAudioId?.takeIf { it.isNotEmpty() } ?: song.id.toString()
                buildJsonObject {
                    // id 用 `songId_hash`
                    put("id", "${songId}_$hash")
                    common(song, "kg")
                    put("meta", buildJsonObject {
                        put("songId", songId)
                        put("albumName", song.album)
                        put("picUrl", song.coverURL)
                        // 单层级 128k（带 hash）
                        put("qualitys", buildJsonArray {
                            // Only the 128k level is listed, and it carries the hash both here and
                            // in _qualitys.
                            add(buildJsonObject { put("type", "128k"); put("size", JsonNull); put("hash", hash) })
                        })
                        put("_qualitys", buildJsonObject {
                            put("128k", buildJsonObject { put("size", JsonNull); put("hash", hash) })
                        })
                        put("albumId", song.kugouAlbumId ?: "")
                        put("hash", hash)
                    })
                }
            }
            SongSource.LOCAL -> {
                // Local songs use the raw path as the id, with no source prefix. The ext field
                // takes the text after the last dot: "/a/b.mp3" gives "mp3", and a path without a
                // dot gives "".
                val path = song.localPath ?: ""
                buildJsonObject {
                    put("id", path)
                    common(song, "local")
                    put("meta", buildJsonObject {
                        put("songId", path)
                        put("albumName", song.album)
                        put("picUrl", song.coverURL)
                        put("filePath", path)
                        put("ext", path.substringAfterLast('.', ""))
                    })
                }
            }
            SongSource.BILIBILI -> {
                // The bvid is preferred for the id. The numeric id goes into aid, and cid defaults
                // to 0, which toSong treats as absent.
                val songId = song.bvid ?: song.id.toString()
                buildJsonObject {
                    put("id", "bili_$songId")
                    common(song, "bili")
                    put("meta", buildJsonObject {
                        put("songId", songId)
                        put("albumName", song.album)
                        put("picUrl", song.coverURL)
                        put("aid", song.id)
                        put("cid", song.biliCid ?: 0L)
                    })
                }
            }
            // 酷我/咪咕：前缀与 source 均取 providerCode
            SongSource.KUWO, SongSource.MIGU -> buildJsonObject {
                // Prefix and source both come from providerCode. toSong maps back only the sources
                // "kw" and "mg" among these two.
                put("id", "${song.source.providerCode}_${song.id}")
                common(song, song.source.providerCode)
                put("meta", buildJsonObject {
                    put("songId", song.id.toString())
                    put("albumName", song.album)
                    put("picUrl", song.coverURL)
                    put("qualitys", qualityList)
                    put("_qualitys", qualityMap)
                    put("albumId", "")
                })
            }
        }
    }

    /**
     * Every source gets these four top-level keys, with duration rendered through interval.
     */
    private fun JsonObjectBuilder.common(song: Song, source: String) {
        put("name", song.name)
        put("singer", song.artists)
        put("source", source)
        put("interval", interval(song.duration))
    }

    /**
     * musicInfo → [Song]（LX 链接解析导入用）：构造 [Song] + 把整个 JSON 存进 [Song.lxInfo]。
     * 未识别源返回 null。
     */
    fun toSong(info: JsonObject): Song? {
        // A missing or non-primitive id or source rejects the whole object.
        val id = info.str("id") ?: return null
        val source = info.str("source") ?: return null
        // An absent or non-object meta becomes an empty object, so every meta lookup below yields
        // null.
        val meta = info["meta"] as? JsonObject ?: JsonObject(emptyMap())
        val name = info.str("name") ?: ""
        val singer = info.str("singer") ?: ""
        val album = meta.str("albumName") ?: ""
        // An empty picUrl or the literal text "null" counts as no cover.
        val cover = meta.str("picUrl")?.takeIf { it.isNotEmpty() && it != "null" }
        val duration = parseInterval(info.str("interval"))
        val songId = meta.str("songId") ?: ""
        // The numeric songId is used when it parses as a number; otherwise the id is hashed from
        // the top-level id. The full input is kept in lxInfo, so lxId and toJson later return it
        // unchanged.
        val base = Song(
            id = songId.toLongOrNull() ?: stableId(id),
            name = name,
            artists = singer,
            album = album,
            coverURL = cover,
            duration = duration,
            lxInfo = info.toString(),
        )
        // Some sources override the base values. For tx, id comes from meta.id and songId becomes
        // qqMid. For bili, id comes from aid and cid is kept only when it is positive. For local,
        // the id is always stableId of the path, and filePath is used or songId as the fallback.
        return when (source) {
            "wy" -> base.copy(
                source = SongSource.NETEASE,
            )
            "kw" -> base.copy(source = SongSource.KUWO)
            "mg" -> base.copy(source = SongSource.MIGU)
            "tx" -> base.copy(
                id = meta.str("id")?.toLongOrNull() ?: stableId(id),
                source = SongSource.QQ,
                qqMid = songId.takeIf { it.isNotEmpty() },
                qqMediaMid = meta.str("strMediaMid")?.takeIf { it.isNotEmpty() },
            )
            "kg" -> {
                // Insertion order follows _qualitys. Types whose hash is missing or empty are
                // skipped, and an empty result is stored as null.
                val typeHashes = LinkedHashMap<String, String>()
                (meta["_qualitys"] as? JsonObject)?.forEach { (type, v) ->
                    val h = (v as? JsonObject)?.str("hash")?.takeIf { it.isNotEmpty() }
                    if (h != null) typeHashes[type] = h
                }
                // Without meta.hash, the hash is taken from the id text after the first
                // underscore: "42_ABC" gives "ABC", and an id with no underscore gives "".
                val hash = meta.str("hash") ?: id.substringAfter('_', "")
                base.copy(
                    source = SongSource.KUGOU,
                    kugouHash = hash,
                    kugouAlbumAudioId = null,
                    kugouAlbumId = meta.str("albumId")?.takeIf { it.isNotEmpty() },
                    kugouQualityHashes = typeHashes.takeIf { it.isNotEmpty() },
                )
            }
            "bili" -> base.copy(
                id = meta.str("aid")?.toLongOrNull() ?: stableId(id),
                source = SongSource.BILIBILI,
                bvid = songId.takeIf { it.isNotEmpty() } ?: id.removePrefix("bili_"),
                biliCid = meta.str("cid")?.toLongOrNull()?.takeIf { it > 0 },
            )
            "local" -> base.copy(
                id = stableId(id),
                source = SongSource.LOCAL,
                localPath = meta.str("filePath") ?: songId,
            )
            else -> null
        }
    }

    /** musicInfo → 旧格式扁平对象（`songmid`/`img`/`types`/`_types` 等字段）。 */
    fun oldMusicInfo(info: JsonObject): JSONObject {
        // Always-present string fields default to "" and typeUrl is always an empty object. The
        // optional fields below are added only when meta has them.
        val meta = info["meta"] as? JsonObject ?: JsonObject(emptyMap())
        val old = JSONObject()
        old.put("name", info.str("name") ?: "")
        old.put("singer", info.str("singer") ?: "")
        old.put("source", info.str("source") ?: "")
        old.put("songmid", meta.str("songId") ?: "")
        old.put("interval", info.str("interval") ?: "")
        old.put("albumName", meta.str("albumName") ?: "")
        old.put("img", meta.str("picUrl") ?: "")
        old.put("typeUrl", JSONObject())
        old.put("albumId", meta.str("albumId") ?: "")
        (meta["qualitys"] as? JsonArray)?.let { old.put("types", JSONArray(it.toString())) }
        (meta["_qualitys"] as? JsonObject)?.let { old.put("_types", JSONObject(it.toString())) }
        // meta.id is renamed to songId in the old layout; songmid holds meta.songId instead.
        meta.str("hash")?.let { old.put("hash", it) }
        meta.str("strMediaMid")?.let { old.put("strMediaMid", it) }
        meta.str("albumMid")?.let { old.put("albumMid", it) }
        meta.str("id")?.let { old.put("songId", it) }
        meta.str("copyrightId")?.let { old.put("copyrightId", it) }
        meta.str("lrcUrl")?.let { old.put("lrcUrl", it) }
        meta.str("mrcUrl")?.let { old.put("mrcUrl", it) }
        meta.str("trcUrl")?.let { old.put("trcUrl", it) }
        return old
    }

    /** HH:MM:SS / MM:SS / 秒数 → 秒。 */
    fun parseInterval(v: String?): Double {
        // Each colon-separated part is trimmed and parsed, and each fold step multiplies the
        // running total by 60. So "01:02:03" gives ((1)*60+2)*60+3 = 3723, "03:25" gives 205, and
        // "90" gives 90. Unparseable parts are dropped, so "1:x:5" gives 65.
        val s = v?.takeIf { it.isNotBlank() } ?: return 0.0
        return s.split(':').mapNotNull { it.trim().toDoubleOrNull() }
            .fold(0.0) { acc, p -> acc * 60 + p }
    }

    /**
     * 非数字源 id → 稳定 Long（取 MD5 前 8 字节，≥0）。同一 key 永远同一值。
     */
    fun stableId(key: String): Long {
        // The digest is MD5 over the key's UTF-8 bytes.
        val d = java.security.MessageDigest.getInstance("MD5").digest(key.toByteArray())
        var v = 0L
        // The first 8 digest bytes are packed big-endian; the mask with 0xff keeps each negative
        // byte from sign-extending.
        for (i in 0 until 8) v = (v shl 8) or (d[i].toLong() and 0xffL)
        // Clearing the sign bit keeps the result at zero or above.
        return v and Long.MAX_VALUE
    }

}

/**
 * Missing keys, JSON null, arrays and objects all give null. Numeric primitives come back as their
 * text, which is how toSong can call toLongOrNull on meta.id or aid.
 */
fun JsonObject.str(key: String) = this[key].let { if (it == null || it is JsonNull) null else (it as? JsonPrimitive)?.contentOrNull }
fun JsonElement?.asObj(): JsonObject? = this as? JsonObject
