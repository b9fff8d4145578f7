package android.content

import com.beans.music.core.DesktopPaths
import java.io.File

/**
 * Desktop stand-in for Android's Context: the app's data and cache folders come from DesktopPaths.
 * There is no content resolver on the desktop, so it is null.
 */
class Context {
    val filesDir: File get() = DesktopPaths.dataDir
    val cacheDir: File get() = DesktopPaths.cacheDir
    val contentResolver: Any? = null
}
