package com.beans.music.sync

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A missing key, JSON null, or an object or array value all give null.
 */
fun JsonObject.str(key: String) = this[key].let { if (it == null || it is JsonNull) null else (it as? JsonPrimitive)?.contentOrNull }
fun JsonElement?.asObj(): JsonObject? = this as? JsonObject
