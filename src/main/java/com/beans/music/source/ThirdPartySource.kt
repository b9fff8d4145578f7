/*
 * Describes one user-added music source as an immutable record, serialized by
 * ThirdPartySourceSerializer; every field except name and template has a default.
 */
package com.beans.music.source

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A source built without an id gets a fresh random UUID in uppercase.
 */
@Serializable(with = ThirdPartySourceSerializer::class)
data class ThirdPartySource(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val name: String,
    val kind: String = "keyword",
    val template: String,
    val urlPath: String = "url",
    val headers: Map<String, String> = emptyMap(),
    val quality: String = "320k",
    val script: String? = null,
    val enabled: Boolean = true,
)
