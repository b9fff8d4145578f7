/*
 * Tests model parsing from service JSON and lyric timing. Songs, playlists, users and comments
 * accept loose input: numbers given as strings, mixed array entries, null or empty URLs and
 * fallback keys. LRC parsing applies the offset tag, expands multi-timestamp lines, drops tags and
 * plain text, and attaches translations by time; user offsets shift progress and seek times.
 */
package core

import com.beans.music.model.LyricParser
import com.beans.music.model.LyricTiming
import com.beans.music.model.NetEaseUser
import com.beans.music.model.Playlist
import com.beans.music.model.Song
import com.beans.music.model.SongComment
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ModelJsonTest {
    @Test
    fun `model classes read service JSON through the core helpers`() {
        // The string id "7" reads as 7, the non-object 3 in ar is skipped, an empty picUrl becomes
        // a null cover, dt 215000 ms becomes 215.0 s, and fee 4 marks the song VIP.
        val song = Song.fromNetEase(JSONObject("""{"id":"7","name":"雨后","ar":[{"name":"A"},{"name":"B"},3],
            "al":{"name":"城市","picUrl":""},"dt":215000,"fee":4}"""))!!
        assertEquals(listOf(7L, "A / B", "城市", null, 215.0, true),
            listOf(song.id, song.artists, song.album, song.coverURL, song.duration, song.isVIP))
        // A song without an id parses to null.
        assertNull(Song.fromNetEase(JSONObject("""{"name":"no id"}""")))

        // A null coverImgUrl falls back to picUrl "p", trackCount "12" reads as 12, and this name
        // marks the liked-music playlist.
        val pl = Playlist.fromNetEase(JSONObject("""{"id":9,"name":"我喜欢的音乐","coverImgUrl":null,"picUrl":"p",
            "trackCount":"12","creator":{"nickname":"豆豆"}}"""))!!
        assertEquals(listOf("p", 12, "豆豆", true), listOf(pl.coverURL, pl.trackCount, pl.creatorName, pl.isNetEaseLikedPlaylist))

        val user = NetEaseUser.fromJson(JSONObject("""{"id":5,"userId":6,"nickname":"n","vipType":11}"""))!!
        // uid comes from userId 6, not id 5, and vipType 11 gives the SVIP badge.
        assertEquals(listOf(6L, "SVIP"), listOf(user.uid, user.vipBadge))

        val c = SongComment.fromNetEase(JSONObject("""{"commentId":1,"content":"好听","user":{"nickname":"x","avatarUrl":""},
            "time":1700000000000,"likedCount":3}"""), isHot = true)!!
        assertEquals(listOf("好听", "x", null, 1700000000000L, 3, true),
            listOf(c.content, c.nickname, c.avatarURL, c.timeMillis, c.likedCount, c.isHot))
    }

    @Test
    fun `lyrics parse with their offset and follow the user offset`() {
        // +500 ms shifts every time: 1.00 → 1.5, 2.00 → 2.5, and 3.5 → 4.0; the two-stamp line
        // appears twice, and [ti:t] and plain give no lines.
        val lrc = "[offset:+500]\n[ti:t]\n[00:01.00][00:03.5]一\n[00:02.00]二\nplain"
        val lines = LyricParser.parse(lrc, "[00:01.50]one\n[00:04.00]three-ish")
        assertEquals(listOf(1.5 to "一", 2.5 to "二", 4.0 to "一"), lines.map { it.time to it.text })
        // The translation has no offset, so only the first line's time matches one.
        assertEquals(listOf("one", null, "three-ish"), lines.map { it.translation })

        // Progress plus user offset: 1.5 + 0.5 = 2.0; 0.2 − 0.5 would be −0.3 and clamps to 0.0.
        assertEquals(2.0, LyricTiming.effectiveProgress(1.5, userOffset = 0.5))
        assertEquals(0.0, LyricTiming.effectiveProgress(0.2, userOffset = -0.5))
        // Seek time is the line time minus the offset: 2.5 − 0.5 = 2.0.
        assertEquals(2.0, LyricTiming.seekTime(lines[1], userOffset = 0.5))
    }
}
