// STAND-IN (not part of the app) for the media the stand-in server makes; what it answers is said on registerCommon below.
package stub

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.sin

/**
 * Media the stand-in makes itself: audio as WAV tones and images as solid PNGs, served at
 * `/media/audio/<song key>.wav` and `/media/img/<any name>.png` on this server.
 */
fun registerCommon(s: StubServer) {
    s.local { r ->
        when {
            r.path.startsWith("/media/audio/") -> {
                val key = r.path.removePrefix("/media/audio/").substringBefore('.')
                val song = Catalog.song(key) ?: return@local text("no such song", 404)
                bytes(wav(song.optDouble("duration", 6.0), 220.0 + 40.0 * (song.getString("key").hashCode().mod(10))), "audio/wav")
            }
            r.path.startsWith("/media/img/") -> bytes(png(r.path.removePrefix("/media/img/").substringBefore('.')), "image/png")
            else -> null
        }
    }
}

fun StubServer.audioUrl(songKey: String): String = "$base/media/audio/$songKey.wav"
fun StubServer.imageUrl(name: String): String = "$base/media/img/$name.png"

/** [seconds] of a sine tone at [freq] Hz, 8 kHz mono 16-bit. */
fun wav(seconds: Double, freq: Double): ByteArray {
    val rate = 8000
    val n = (seconds * rate).toInt()
    val buf = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
    buf.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
    buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    buf.put("data".toByteArray()).putInt(n * 2)
    for (i in 0 until n) buf.putShort((sin(2 * PI * freq * i / rate) * 6000).toInt().toShort())
    return buf.array()
}

/** A 64×64 solid PNG whose colour follows [name]. */
fun png(name: String): ByteArray {
    val size = 64
    val h = name.hashCode()
    val rgb = byteArrayOf((h shr 16).toByte(), (h shr 8).toByte(), h.toByte())
    val raw = ByteArrayOutputStream()
    repeat(size) { raw.write(0); repeat(size) { raw.write(rgb) } }
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        out.write(ByteBuffer.allocate(4).putInt(data.size).array())
        val td = type.toByteArray() + data
        out.write(td)
        out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
    val d = Deflater().apply { setInput(raw.toByteArray()); finish() }
    val z = ByteArray(64 * 1024)
    chunk("IDAT", z.copyOf(d.deflate(z)))
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
