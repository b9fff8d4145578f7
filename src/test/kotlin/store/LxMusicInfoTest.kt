/*
 * Checks the conversion between app Song objects and LX music info JSON. Each platform's song goes
 * through build and back through toSong, keeping the ids that platform uses. Info written by other
 * LX clients is also read: Kugou per-quality hashes, an hh:mm:ss interval, an id derived from the
 * LX id, and refusal of an unknown source or a missing id.
 */
package store

import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.sync.LxMusicInfo
import com.beans.music.sync.str
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LxMusicInfoTest {
    @Test
    fun `songs become LX music info and back on every platform`() {
        // Every case copies this song, id 7 and 125 seconds long, and adds a platform and that
        // platform's own ids.
        val base = Song(7, "歌", "人", "专辑", duration = 125.0)
        val cases = listOf(
            base.copy(source = SongSource.NETEASE) to "wy_7",
            base.copy(source = SongSource.QQ, qqMid = "mid", qqMediaMid = "media") to "tx_mid",
            base.copy(source = SongSource.KUGOU, kugouHash = "H", kugouAlbumAudioId = "70", kugouAlbumId = "9") to "70_H",
            base.copy(source = SongSource.KUWO) to "kw_7",
            base.copy(source = SongSource.MIGU) to "mg_7",
            base.copy(source = SongSource.BILIBILI, bvid = "BV1", biliCid = 5) to "bili_BV1",
            base.copy(source = SongSource.LOCAL, localPath = "/m/a.flac") to "/m/a.flac",
        )
        for ((song, id) in cases) {
            val info = LxMusicInfo.build(song)
            // The LX id is the prefix plus id for NetEase, Kuwo and Migu (wy_7, kw_7, mg_7), and
            // "tx_" plus qqMid for QQ. For Kugou it is albumAudioId "_" hash (70_H), for Bilibili
            // "bili_" plus bvid, and for local songs the file path itself.
            assertEquals(id, info.str("id"))
            // Kugou keeps the album-audio id as the song id and its hash per quality; local songs get a stable id.
            val expected = when (song.source) {
                SongSource.KUGOU -> song.copy(id = 70, kugouAlbumAudioId = null, kugouQualityHashes = mapOf("128k" to "H"))
                // The local song's id 7 is replaced by stableId of its path "/m/a.flac".
                SongSource.LOCAL -> song.copy(id = LxMusicInfo.stableId(id))
                else -> song
            }
            // lxInfo is cleared before comparing, so only the song's own fields have to match.
            assertEquals(expected, LxMusicInfo.toSong(info)!!.copy(lxInfo = null))
        }
    }

    @Test
    fun `music info from other LX clients`() {
        fun info(s: String) = Json.parseToJsonElement(s).jsonObject
        // The interval "01:02:03" reads as 1·3600 + 2·60 + 3 = 3723 seconds.
        val kg = LxMusicInfo.toSong(info("""{"id":"1_a","source":"kg","name":"n","interval":"01:02:03",
            "meta":{"songId":"1","_qualitys":{"128k":{"hash":"a"},"320k":{"hash":""},"flac":{"hash":"c"}}}}"""))!!
        // The empty 320k hash is dropped, leaving 128k and flac.
        assertEquals(mapOf("128k" to "a", "flac" to "c"), kg.kugouQualityHashes)
        // kugouHash is "a", the 128k hash.
        assertEquals("a" to 3723.0, kg.kugouHash to kg.duration)
        // Without meta.id a QQ song's id is derived from its LX id.
        val tx = LxMusicInfo.toSong(info("""{"id":"tx_m","source":"tx","meta":{"songId":"m"}}"""))!!
        assertEquals(LxMusicInfo.stableId("tx_m") to "m", tx.id to tx.qqMid)
        // The unknown source "xx" gives null.
        assertNull(LxMusicInfo.toSong(info("""{"id":"x_1","source":"xx"}""")))
        // Info with no id gives null even for a known source.
        assertNull(LxMusicInfo.toSong(info("""{"source":"wy"}""")))
    }
}
