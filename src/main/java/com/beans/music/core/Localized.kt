package com.beans.music.core

import java.util.Locale

/** The Chinese text under a Chinese locale, else the English one. */
fun beansLocalized(zh: String, en: String): String =
    if (Locale.getDefault().language == "zh") zh else en
