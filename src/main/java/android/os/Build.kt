package android.os

/**
 * Desktop stand-in for Android's Build: the maker is the OS name, the model the host name.
 */
object Build {
    @JvmField val MANUFACTURER: String? = System.getProperty("os.name")
    @JvmField val MODEL: String? = runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrNull()
}
