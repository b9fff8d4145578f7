/*
 * Holds an artist's id, name, optional cover URL and data source.
 */
package com.beans.music.model

data class Artist(
    val id: String,
    val name: String,
    val coverURL: String?,
    val source: SongSource,
)
