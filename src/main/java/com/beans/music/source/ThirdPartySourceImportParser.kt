/*
 * Turns imported text into sources. JSON text becomes entries through the serializer, keeping only
 * those with a template or script. Any other text becomes one script source named from its header.
 */
package com.beans.music.source

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * 导入第三方音源：LX 脚本（头部注释 `@name` 等）→ 一个脚本源；JSON（数组、单个对象或 `{sources: [...]}`）→ 预设源列表。
 */
object ThirdPartySourceImportParser {
    /** 脚本头部注释里的 `@key value`。 */
    fun headerTags(script: String): Map<String, String> {
        val header = Regex("^\\s*/\\*[\\s\\S]*?\\*/").find(script)?.value ?: return emptyMap()
        return Regex("@(\\w+)[ \\t]+([^\\r\\n]*)").findAll(header)
            .associate { it.groupValues[1] to it.groupValues[2].trim() }
    }

    fun parse(text: String, defaultName: String): List<ThirdPartySource> {
        val t = text.trim().removePrefix("\uFEFF")
        if (t.isEmpty()) throw ThirdPartySourceImportException.Empty()
        if (t.startsWith("[") || t.startsWith("{")) {
            // Unparseable JSON is Unsupported; an object without a sources array is taken as a
            // single entry.
            val items = when (val el = runCatching { Json.parseToJsonElement(t) }.getOrNull()) {
                is JsonArray -> el
                is JsonObject -> el["sources"] as? JsonArray ?: listOf(el)
                else -> throw ThirdPartySourceImportException.Unsupported()
            }
            // 既没有模板也没有脚本的条目用不了，丢掉。
            return items.mapNotNull { (it as? JsonObject)?.let(ThirdPartySourceSerializer::fromJson) }
                .filter { it.template.isNotBlank() || !it.script.isNullOrBlank() }
                .ifEmpty { throw ThirdPartySourceImportException.NoValidSource() }
        }
        val tags = headerTags(t)
        // Without header tags, text counts as a script only if it contains lx. or EVENT_NAMES.
        if (tags.isEmpty() && !t.contains("lx.") && !t.contains("EVENT_NAMES")) throw ThirdPartySourceImportException.Unsupported()
        val name = tags["name"]?.takeIf { it.isNotEmpty() } ?: defaultName
        // The untrimmed text is stored as the script.
        return listOf(ThirdPartySource(name = name, kind = "script", template = "", script = text))
    }
}
