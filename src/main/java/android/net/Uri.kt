package android.net

import java.io.File
import java.net.URI

/**
 * Desktop stand-in for Android's Uri over java.net.URI: only parse, fromFile, scheme and host.
 */
class Uri private constructor(private val text: String) {
    private val parsed: URI? by lazy { runCatching { URI(text) }.getOrNull() }

    val scheme: String? get() = parsed?.scheme ?: text.substringBefore(':', "").ifEmpty { null }
    val host: String? get() = parsed?.host

    override fun toString(): String = text

    companion object {
        @JvmStatic
        fun parse(uriString: String): Uri = Uri(uriString)

        @JvmStatic
        fun fromFile(file: File): Uri = Uri(file.toURI().toString())
    }
}
