package android.icu.text

/**
 * Desktop stand-in for Android's ICU Transliterator, handing on to ICU4J's.
 */
class Transliterator private constructor(private val icu: com.ibm.icu.text.Transliterator) {
    fun transliterate(source: String): String = icu.transliterate(source)

    companion object {
        @JvmStatic
        fun getInstance(id: String): Transliterator = Transliterator(com.ibm.icu.text.Transliterator.getInstance(id))
    }
}
