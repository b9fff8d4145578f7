/*
 * STAND-IN (not part of the app): keeps the stand-in server's state (accounts, logins, likes,
 * playlists, sync lists and keys) in one JSON file when it is started with one (start.sh does),
 * read at the start and written when it changes; without a file (the tests) it stays in memory.
 */
package stub

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

object StubState {
    /** The state file; set before the server starts. Null keeps the state in memory only. */
    @Volatile var file: File? = null
    private val json = Json { ignoreUnknownKeys = true }
    private val saved: JsonObject by lazy {
        file?.takeIf { it.exists() }?.let { f -> runCatching { json.parseToJsonElement(f.readText()).jsonObject }.getOrNull() }
            ?: JsonObject(emptyMap())
    }
    private val parts = ConcurrentHashMap<String, () -> JsonElement>()
    private var written = ""

    /** From now on [now] is saved as [name]; returns what was saved as [name] last time, if anything. */
    fun <T> kept(name: String, ser: KSerializer<T>, now: () -> T): T? {
        parts[name] = { now().let { v -> synchronized(v as Any) { json.encodeToJsonElement(ser, v) } } }
        return saved[name]?.let { runCatching { json.decodeFromJsonElement(ser, it) }.getOrNull() }
    }

    inline fun <reified T> kept(name: String, noinline now: () -> T): T? = kept(name, serializer<T>(), now)

    /** Writes the state if it changed; a write that fails (a change under way) is left to the next call. */
    @Synchronized fun save() {
        val f = file ?: return
        runCatching {
            val text = JsonObject(saved + parts.mapValues { it.value() }).toString()
            if (text == written) return
            val tmp = File(f.path + ".tmp")
            tmp.writeText(text)
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            written = text
        }
    }
}
