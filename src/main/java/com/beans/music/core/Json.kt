package com.beans.music.core

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/** org.json readers that give null for a missing key or JSON null, never a default. */
fun JSONObject.str(key: String): String? =
    if (!has(key) || isNull(key)) null else opt(key)?.toString()

fun JSONObject.int_(key: String): Int? = when (val v = opt(key)) {
    is Number -> v.toInt()
    is String -> v.trim().toIntOrNull() ?: v.trim().toDoubleOrNull()?.toInt()
    else -> null
}

fun JSONObject.long_(key: String): Long? = when (val v = opt(key)) {
    is Number -> v.toLong()
    is String -> v.trim().toLongOrNull() ?: v.trim().toDoubleOrNull()?.toLong()
    else -> null
}

fun JSONObject.obj(key: String): JSONObject? = optJSONObject(key)

fun JSONObject.arr(key: String): JSONArray? = optJSONArray(key)

/** The array's object elements, skipping anything else; a null array gives none. */
fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

/** Builds a JSONObject; nested maps and lists become objects and arrays. */
fun jsonOf(vararg pairs: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    for ((k, v) in pairs) o.put(k, JSONObject.wrap(v) ?: JSONObject.NULL)
    return o
}

fun urlEncode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

/** `a=1; b=2` → {a=1, b=2}; blank parts and parts without a name are skipped. */
fun parseCookieHeader(header: String): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for (part in header.split(';')) {
        val p = part.trim()
        if (p.isEmpty()) continue
        val eq = p.indexOf('=')
        val name = (if (eq < 0) p else p.substring(0, eq)).trim()
        if (name.isEmpty()) continue
        out[name] = if (eq < 0) "" else p.substring(eq + 1).trim()
    }
    return out
}

/** Set-Cookie header values → name to value (attributes dropped). */
fun List<String>.parseSetCookies(): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for (line in this) {
        val first = line.substringBefore(';')
        val eq = first.indexOf('=')
        if (eq <= 0) continue
        out[first.substring(0, eq).trim()] = first.substring(eq + 1).trim()
    }
    return out
}
