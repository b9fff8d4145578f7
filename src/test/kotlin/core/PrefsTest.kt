/*
 * Checks that Prefs values persist across processes: the test writes each kind of value, removes
 * one key, flushes, and starts a second JVM whose PrefsReader prints what it loads.
 */
package core

import com.beans.music.core.Prefs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.TimeUnit

class PrefsTest {
    @Test
    fun `values survive a restart of the program`() {
        Prefs.putString("test.s", "豆子")
        Prefs.putBool("test.b", true)
        Prefs.putInt("test.i", 42)
        Prefs.putDouble("test.d", 0.5)
        Prefs.putStringMap("test.m", mapOf("a" to "1"))
        Prefs.putString("test.gone", "x")
        Prefs.remove("test.gone")
        Prefs.flush()

        // A second JVM on the same data folder loads the file Prefs wrote.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Same Java binary and classpath, so the child reads the same data folder.
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "core.PrefsReader")
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText().trim()
        p.waitFor(60, TimeUnit.SECONDS)
        // Only the last line is compared, because stderr is merged into the output; the final
        // false shows the removed key is gone.
        assertEquals("豆子|true|42|0.5|{a=1}|false", out.lines().last())
    }
}

object PrefsReader {
    @JvmStatic
    fun main(args: Array<String>) {
        // Reads every key written above with the same accessors, joined by "|".
        println(listOf(Prefs.string("test.s"), Prefs.bool("test.b", false), Prefs.int("test.i", 0),
            Prefs.double("test.d"), Prefs.stringMap("test.m"), Prefs.has("test.gone")).joinToString("|"))
    }
}
