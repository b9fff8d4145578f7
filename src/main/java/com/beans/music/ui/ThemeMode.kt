package com.beans.music.ui

/** 外观/主题模式。可手动切换浅/深色，或跟随系统。 */
enum class ThemeMode(val label: String) { SYSTEM("跟随系统"), LIGHT("浅色"), DARK("深色") }
