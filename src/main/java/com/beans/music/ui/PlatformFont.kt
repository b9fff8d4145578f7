package com.beans.music.ui

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont

/**
 * 平台字体：系统字体 Microsoft YaHei UI 的五档字重。
 */
@OptIn(ExperimentalTextApi::class)
val platformFontFamily: FontFamily? = FontFamily(
    listOf(FontWeight.Light, FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold)
        .map { SystemFont("Microsoft YaHei UI", it) }
)
