/*
 * Holds play record items together with a total count that is stored separately from the list's
 * size.
 */
package com.beans.music.model

data class PlayRecordResult(
    val items: List<PlayRecordItem>,
    val totalCount: Int,
)
