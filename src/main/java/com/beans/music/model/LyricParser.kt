package com.beans.music.model

import kotlin.math.max
import kotlin.math.pow

/**
 * LRC parser with [offset:+/-ms] support: the offset shifts every timestamp
 * (positive = lyrics later), tags are stripped, and `time + offset` is clamped
 * to >= 0. Multiple time tags per line are expanded to copies with the same
 * stripped text (e.g. `[00:10.00][00:12.00]text`).
 */
object LyricParser {

    /**
     * Parse `raw` lyrics and, when `translationRaw` is non-null and non-empty, match translation
     * lines to the lyric by timestamp. A line whose timestamp has no corresponding translation line
     * keeps a null translation. Translation parsing honours its own `[offset:]` header.
     */
    fun parse(raw: String, translationRaw: String? = null): List<LyricLine> {
        val lines = parseCore(raw, declaredOffsetSeconds(raw))
        if (translationRaw.isNullOrEmpty()) return lines
        val byTime = HashMap<Double, String>()
        for (t in parseCore(translationRaw, declaredOffsetSeconds(translationRaw))) {
            // Empty translation text is skipped, and for a repeated timestamp the last non-empty
            // line wins.
            if (t.text.isNotEmpty()) byTime[t.time] = t.text
        }
        // Translations match only on the exact shifted time. Each file applies its own offset, so
        // translations line up only if both land on identical values.
        return lines.map { l -> l.copy(translation = byTime[l.time]?.takeIf { it.isNotEmpty() }) }
    }

    // Strip only well-formed minute:seconds tags [mm:ss.xx], so
    // [offset:...] and [by:...] survive.
    private val stripRegex = Regex("""\[\d{1,3}:\d{2}(?:[.:]\d{1,3})?]""")

    private val timeRegex =
        Regex("""\[(\d{1,3}):(\d{2})(?:[.:](\d{1,3}))?]""")
    private val offsetRegex = Regex("""\[offset:([+-]?\d+)]""")

    private fun parseCore(raw: String, offset: Double): List<LyricLine> {
        val out = mutableListOf<LyricLine>()
        for (line in raw.lines()) {
            val times = timeRegex.findAll(line).map { m ->
                val mm = m.groupValues[1].toDoubleOrNull() ?: 0.0
                val ss = m.groupValues[2].toDoubleOrNull() ?: 0.0
                val frac = m.groupValues.getOrNull(3) ?: ""
                // The fraction is scaled by its digit count: ".5" and ".50" both give 0.5. For
                // example, [01:02.34] gives 60 + 2 + 0.34 = 62.34.
                val fraction = if (frac.isEmpty()) 0.0
                else (frac.toDoubleOrNull() ?: 0.0) / 10.0.pow(frac.length)
                mm * 60 + ss + fraction
            }.toList()
            if (times.isEmpty()) continue
            val stripped = stripRegex.replace(line, "").trim()
            for (t in times) {
                // A negative result is clamped to 0. For example, 1.0 with offset -2000 gives 0.0.
                out.add(LyricLine(max(0.0, t + offset), stripped))
            }
        }
        // The sort is stable, so lines with equal times keep their source order.
        return out.sortedBy { it.time }
    }

    private fun declaredOffsetSeconds(raw: String): Double {
        val m = offsetRegex.find(raw) ?: return 0.0
        // Milliseconds become seconds, so "+500" gives 0.5. Only the first offset tag counts.
        return (m.groupValues[1].toDoubleOrNull() ?: 0.0) / 1000.0
    }
}
