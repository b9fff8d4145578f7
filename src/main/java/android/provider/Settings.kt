package android.provider

import com.beans.music.core.Prefs
import java.util.UUID

/**
 * Desktop stand-in for Android's Settings.Secure: ANDROID_ID is a random id made once and kept in
 * Prefs, so it stays the same for this install.
 */
object Settings {
    object Secure {
        const val ANDROID_ID = "android_id"

        @JvmStatic
        @Synchronized
        fun getString(@Suppress("UNUSED_PARAMETER") resolver: Any?, name: String): String? {
            val key = "device.$name"
            return Prefs.string(key) ?: UUID.randomUUID().toString().replace("-", "").take(16)
                .also { Prefs.putString(key, it) }
        }
    }
}
