/*
 * Converts ThirdPartySource values to and from JSON objects for kotlinx.serialization. deserialize
 * and serialize only check that the format is JSON, then hand the whole tree to fromJson or
 * toJson, which callers can also use directly. fromJson fills each missing or non-primitive field
 * with a default, so any JSON object gives a source. toJson writes the fields back and leaves out
 * script when it is null.
 */
package com.beans.music.source

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

/** 仅支持 JSON；兼容字符串形式的布尔值，quality 缺失时从 headers 读取。 */
object ThirdPartySourceSerializer : KSerializer<ThirdPartySource> {
    /**
     * The descriptor only describes the fields; the actual encoding and decoding go through whole
     * JSON trees, so it does not drive the field order.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ThirdPartySource") {
        element<String>("id")
        element<String>("name")
        element<String>("kind")
        element<String>("template")
        element<String>("urlPath")
        element("headers", serializer<Map<String, String>>().descriptor)
        element<String>("quality")
        element<String?>("script", isOptional = true)
        element<Boolean>("enabled")
    }

    override fun deserialize(decoder: Decoder): ThirdPartySource {
        // Any non-JSON decoder fails here before any field is read.
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("ThirdPartySource can only be decoded from JSON")
        // An array or primitive at the top level is rejected.
        val obj = jsonDecoder.decodeJsonElement() as? JsonObject ?: throw SerializationException("ThirdPartySource must be a JSON object")
        return fromJson(obj)
    }

    override fun serialize(encoder: Encoder, value: ThirdPartySource) {
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("ThirdPartySource can only be encoded to JSON")
        jsonEncoder.encodeJsonElement(toJson(value))
    }

    fun fromJson(obj: JsonObject): ThirdPartySource {
        // A headers value that is not an object counts as no headers; null, array or object
        // entries are dropped, while numbers and booleans are kept as their text.
        val headersJson = obj["headers"] as? JsonObject
        val headers = headersJson?.mapNotNull { (key, value) ->
            primitiveString(value)?.let { key to it }
        }?.toMap().orEmpty()
        // A missing id becomes a fresh uppercase random UUID, so decoding the same id-less JSON
        // twice gives two ids. For example, {"headers":{"quality":"flac"}} gives quality "flac",
        // and with neither key present it is "320k".
        return ThirdPartySource(
            id = primitiveString(obj["id"]) ?: UUID.randomUUID().toString().uppercase(),
            name = primitiveString(obj["name"]) ?: "未命名音源",
            kind = primitiveString(obj["kind"]) ?: "keyword",
            template = primitiveString(obj["template"]) ?: "",
            urlPath = primitiveString(obj["urlPath"]) ?: "url",
            headers = headers,
            quality = primitiveString(obj["quality"]) ?: headers["quality"] ?: "320k",
            script = primitiveString(obj["script"]),
            enabled = primitiveBool(obj["enabled"]) ?: true,
        )
    }

    fun toJson(value: ThirdPartySource): JsonObject = buildJsonObject {
        put("id", value.id)
        put("name", value.name)
        put("kind", value.kind)
        put("template", value.template)
        put("urlPath", value.urlPath)
        put("headers", buildJsonObject {
            value.headers.forEach { (key, headerValue) -> put(key, headerValue) }
        })
        put("quality", value.quality)
        // A null script is omitted rather than written as JSON null, and fromJson reads both cases
        // as null.
        value.script?.let { put("script", it) }
        put("enabled", value.enabled)
    }

    private fun primitiveString(e: JsonElement?): String? = when (e) {
        // JsonNull is itself a JsonPrimitive, so it must match here first; otherwise its content
        // "null" would come through as a string.
        null, JsonNull -> null
        is JsonPrimitive -> e.content
        else -> null
    }

    /**
     * Matching ignores case and surrounding spaces, so " YES " is true, while "off" gives null,
     * which fromJson turns into enabled = true.
     */
    private fun primitiveBool(e: JsonElement?): Boolean? {
        val s = primitiveString(e)?.trim()?.lowercase() ?: return null
        return when (s) {
            "true", "1", "yes" -> true
            "false", "0", "no" -> false
            else -> null
        }
    }
}
