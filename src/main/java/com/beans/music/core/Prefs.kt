/*
 * Keeps settings as an in-memory map of strings, booleans and ints that is loaded from a JSON file
 * on first access and written back by one background thread. Each put changes the map under lock
 * and schedules a save. The save takes a snapshot of the map, writes Boolean and Int values as
 * JSON primitives and everything else as strings, and replaces the file through a temporary copy.
 * Callers use flush to wait until pending writes are done.
 */
package com.beans.music.core

import java.io.File
import java.util.concurrent.Executors
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * 全局设置存取：统一写进应用数据目录的 `prefs.json` 一份 JSON 对象里。
 *
 * 性能要点：
 * - 首次访问时只读一次文件、常驻内存；读写全走内存。
 * - 写入走单线程合并：短时间内多次改动合并成一次落盘，且不阻塞发起改动的线程。
 * - 先写临时文件再改名（write-then-rename），不会留下写了一半的损坏文件。
 */
object Prefs {
    /**
     * Also used by putObj, obj and the string-map helpers, so decoding ignores unknown keys and
     * coerces invalid values.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }

    private fun file() = File(DesktopPaths.dataDir, "prefs.json")
    private val lock = Any()

    /**
     * The first read or write triggers load; after that the file is read again only on a restart.
     */
    private val values: MutableMap<String, Any> by lazy { load() }

    private val writer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "prefs-writer").apply { isDaemon = true }
    }

    @Volatile
    private var dirty = false

    private fun load(): MutableMap<String, Any> {
        val map = LinkedHashMap<String, Any>()
        runCatching {
            val file = file()
            // A missing file gives an empty map, and a parse failure is logged and keeps whatever
            // entries were read.
            if (!file.exists()) return map
            val root = json.parseToJsonElement(file.readText()) as JsonObject
            for ((key, value) in root) {
                // Arrays and objects are skipped, and JSON null falls through every branch below.
                val p = value as? JsonPrimitive ?: continue
                when {
                    // 字符串原样保留，不再尝试按布尔或整数解析。
                    p.isString -> map[key] = p.content
                    p.booleanOrNull != null -> map[key] = p.booleanOrNull!!
                    p.intOrNull != null -> map[key] = p.intOrNull!!
                    // Numbers that are not Int, such as 1.5 or 3000000000, are kept as strings,
                    // which double can still parse.
                    p.contentOrNull != null -> map[key] = p.content
                }
            }
        }.onFailure { System.err.println("读取设置失败：${it.message}") }
        return map
    }

    private fun scheduleSave() {
        // Three puts within 300 ms queue one task, and its snapshot holds all three changes.
        if (dirty) return
        dirty = true
        // 合并写：用单线程顺序执行，人为延迟 300ms 把紧邻的多次改动攒成一次落盘。
        writer.execute {
            Thread.sleep(300)
            val root = synchronized(lock) {
                // Clearing the flag in the same lock as the snapshot means any put after it
                // schedules a new save.
                dirty = false
                values.toMap()
            }
            val obj = JsonObject(root.mapValues { (_, v) ->
                when (v) {
                    is Boolean -> JsonPrimitive(v)
                    is Int -> JsonPrimitive(v)
                    else -> JsonPrimitive(v.toString())
                }
            })
            runCatching {
                val f = file()
                f.parentFile.mkdirs()
                val tmp = File(f.path + ".tmp")
                tmp.writeText(json.encodeToString(JsonObject.serializer(), obj))
                // If renaming over an existing file fails, the old file is deleted and the rename
                // is tried again.
                if (!tmp.renameTo(f)) {
                    f.delete()
                    tmp.renameTo(f)
                }
            }.onFailure { System.err.println("保存设置失败：${it.message}") }
        }
    }

    /** 阻塞等待已排队的写入完成，确认最后一次修改落了盘。 */
    fun flush() {
        // The first wait lets queued saves finish. The sleep, longer than the 300 ms delay, plus
        // the second wait covers a save that was scheduled meanwhile.
        writer.submit { }.get()
        Thread.sleep(350)
        writer.submit { }.get()
    }

    private fun put(key: String, value: Any?) {
        synchronized(lock) {
            if (value == null) values.remove(key) else values[key] = value
        }
        scheduleSave()
    }

    private fun get(key: String): Any? = synchronized(lock) { values[key] }

    fun has(key: String): Boolean = get(key) != null
    fun string(key: String): String? = get(key)?.toString()
    fun putString(key: String, value: String?) = put(key, value)

    /**
     * Values that were loaded as strings are also accepted: "true" gives true, and "yes" gives
     * def.
     */
    fun bool(key: String, def: Boolean): Boolean = when (val v = get(key)) {
        is Boolean -> v
        is String -> v.toBooleanStrictOrNull() ?: def
        else -> def
    }

    fun putBool(key: String, value: Boolean) = put(key, value)

    fun int(key: String, def: Int): Int = when (val v = get(key)) {
        is Int -> v
        is String -> v.toIntOrNull() ?: def
        else -> def
    }

    fun putInt(key: String, value: Int) = put(key, value)

    fun double(key: String, def: Double = 0.0): Double =
        string(key)?.toDoubleOrNull() ?: def

    /**
     * Doubles are stored as their string form, for example 0.5 becomes "0.5", and double parses
     * them back.
     */
    fun putDouble(key: String, value: Double) = put(key, value.toString())
    fun remove(key: String) = put(key, null)

    /**
     * A missing or undecodable value gives an empty map.
     */
    fun stringMap(key: String): Map<String, String> =
        string(key)?.let { runCatching { json.decodeFromString<Map<String, String>>(it) }.getOrNull() }
            ?: emptyMap()

    fun putStringMap(key: String, value: Map<String, String>) =
        putString(key, json.encodeToString(value))

    /** 把值编码成 JSON 字符串后存入；读时按需解码。 */
    inline fun <reified T : Any> putObj(key: String, value: T?) =
        putString(key, value?.let { json.encodeToString<T>(it) })

    /**
     * Returns null when the stored string does not decode as T.
     */
    inline fun <reified T : Any> obj(key: String): T? =
        string(key)?.let { runCatching { json.decodeFromString<T>(it) }.getOrNull() }
}
