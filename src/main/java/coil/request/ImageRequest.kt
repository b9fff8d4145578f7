/*
 * A small image request type whose Builder gathers the request data through chained calls. Each
 * setter returns the same builder, so calls can be chained.
 */
package coil.request

class ImageRequest private constructor(
    val data: Any?,
) {
    class Builder(
        @Suppress("UNUSED_PARAMETER") context: Any?,
    ) {
        private var data: Any? = null

        fun data(data: Any?): Builder = apply { this.data = data }
        fun placeholderMemoryCacheKey(@Suppress("UNUSED_PARAMETER") key: String?): Builder = this
        fun memoryCacheKey(@Suppress("UNUSED_PARAMETER") key: String?): Builder = this
        fun crossfade(@Suppress("UNUSED_PARAMETER") enable: Boolean): Builder = this
        fun crossfade(@Suppress("UNUSED_PARAMETER") millis: Int): Builder = this

        /**
         * The built request holds only the data value that was set, or null if data was never
         * called.
         */
        fun build(): ImageRequest = ImageRequest(data = data)
    }
}
