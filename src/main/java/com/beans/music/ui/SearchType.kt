package com.beans.music.ui

/**
 * label is display text.
 */
enum class SearchType(val label: String) { SONG("单曲"), ARTIST("歌手"), ALBUM("专辑") }
