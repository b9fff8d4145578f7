package android.util

/**
 * Desktop stand-in for Android's Log: lines go to standard error with their level and tag.
 */
object Log {
    private fun write(level: String, tag: String, msg: String): Int {
        val line = "$level/$tag: $msg"
        System.err.println(line)
        return line.length
    }

    @JvmStatic fun d(tag: String, msg: String): Int = write("D", tag, msg)
    @JvmStatic fun i(tag: String, msg: String): Int = write("I", tag, msg)
    @JvmStatic fun w(tag: String, msg: String): Int = write("W", tag, msg)
    @JvmStatic fun e(tag: String, msg: String): Int = write("E", tag, msg)
}
