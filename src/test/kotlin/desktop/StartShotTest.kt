/*
 * Starts start.sh as a child process with the test classpath and settings passed through
 * environment variables, so the build step is skipped and the program is asked to save a
 * screenshot and exit. It then checks that the process finished within 150 seconds with exit code
 * 0 and that the saved image is not blank. The combined output goes to start-shot.log so a failure
 * shows it.
 */
package desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class StartShotTest {
    @Test
    fun `the start command opens the window on discover, writes a screenshot and exits`() {
        val build = File(System.getProperty("beans.build.dir"))
        // Deleting the image first keeps a file left by an earlier run from passing the checks
        // below.
        val shot = File(build, "start-shot.png").apply { delete() }
        val p = ProcessBuilder("bash", "start.sh").redirectErrorStream(true)
            .redirectOutput(File(build, "start-shot.log")).apply {
                environment() += mapOf(
                    "SKIP_BUILD" to "1",
                    "APP_CLASSPATH" to System.getProperty("java.class.path"),
                    "BUILD_DIR" to build.path,
                    "RUN_DATA" to File(build, "shot-data").path,
                    "TUOZ1_SHOT" to shot.path,
                    "TUOZ1_SHOT_EXIT" to "1",
                    "TUOZ1_SHOT_DELAY" to "8000",
                )
            }.start()
        assertTrue(p.waitFor(150, TimeUnit.SECONDS), "the program did not exit")
        // The log text is the failure message, so a non-zero exit shows the program's own output.
        assertEquals(0, p.exitValue(), File(build, "start-shot.log").readText())
        val img = ImageIO.read(shot)
        val colours = HashSet<Int>()
        // Samples every 7th pixel in both directions, so a 1000×700 image gives about 143×100
        // samples. Only the number of distinct ARGB values matters: more than 20 means the window
        // drew real content rather than a flat fill.
        for (x in 0 until img.width step 7) for (y in 0 until img.height step 7) colours += img.getRGB(x, y)
        assertTrue(img.width > 300 && colours.size > 20, "blank screenshot: ${colours.size} colours")
    }
}
