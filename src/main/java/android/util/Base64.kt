package android.util

/**
 * Desktop stand-in for Android's Base64 over java.util.Base64, with the flags the app uses.
 * Decoding accepts line breaks, and the URL-safe alphabet when URL_SAFE is set.
 */
object Base64 {
    const val DEFAULT = 0
    const val NO_PADDING = 1
    const val NO_WRAP = 2
    const val URL_SAFE = 8

    @JvmStatic
    fun encodeToString(input: ByteArray, flags: Int): String {
        var encoder = if (flags and URL_SAFE != 0) java.util.Base64.getUrlEncoder()
        else if (flags and NO_WRAP != 0) java.util.Base64.getEncoder()
        else java.util.Base64.getMimeEncoder(76, "\n".toByteArray())
        if (flags and NO_PADDING != 0) encoder = encoder.withoutPadding()
        val text = encoder.encodeToString(input)
        // Android ends wrapped output with a line break.
        return if (flags and NO_WRAP == 0 && flags and URL_SAFE == 0) "$text\n" else text
    }

    @JvmStatic
    fun decode(str: String, flags: Int): ByteArray {
        val clean = str.filterNot { it.isWhitespace() }.trimEnd('=')
        val decoder = if (flags and URL_SAFE != 0) java.util.Base64.getUrlDecoder() else java.util.Base64.getDecoder()
        return decoder.decode(clean)
    }
}
