/*
 * Loads time-stamped lyric lines for a song through three layers: an in-memory LRU map, one JSON
 * file per song under the app's files directory, and the source's lyrics API. lyrics checks
 * memory, then disk (copying a disk hit into memory), then the network, and stores only non-empty
 * results in both caches. Bilibili uploads and sources without their own lyrics are matched by
 * title to a NetEase search result. save and backfill call lyrics for their side effect of filling
 * the caches.
 */
package com.beans.music.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

import com.beans.music.core.NetworkMonitor
import com.beans.music.BeansApp
import com.beans.music.api.KugouMusicApi
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.core.BeansLogger
import com.beans.music.model.LyricLine
import com.beans.music.model.LyricParser
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Re-key lyric retries when connectivity comes back. */
@Composable
fun lyricsRetryKey(): Int =
    NetworkMonitor.onlineEpoch.collectAsState().value.toInt()

object LyricsRepository {
    // The true third argument makes reads move an entry to the end, and removeEldestEntry drops
    // the least recently used entry once more than 60 are held. Because a read reorders the map,
    // every access goes through synchronized(cache).
    private val cache = object : LinkedHashMap<String, List<LyricLine>>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, List<LyricLine>>) = size > 60
    }

    /** 取缓存的歌词（仅内存） */
    fun peek(song: Song): List<LyricLine>? = synchronized(cache) { cache[song.identityKey] }

    /** 触发一次歌词加载，结果写入缓存；失败时忽略 */
    suspend fun save(song: Song) {
        // The returned lines are discarded and any error is swallowed; lyrics has already cached
        // the result.
        runCatching { lyrics(song) }
    }

    // ---- 永久磁盘缓存：下载过的歌词下次播放无需联网 ----
    private const val DISK_MAX = 3000
    // Evaluated on every access, and mkdirs makes sure the folder exists before any file in it is
    // read or written.
    private val dir: File get() = File(BeansApp.context.filesDir, "lyrics").apply { mkdirs() }

    suspend fun lyrics(song: Song): List<LyricLine> {
        synchronized(cache) { cache[song.identityKey] }?.let { return it }
        // readDisk returns null for a missing file or an empty array, and both fall through to the
        // network.
        readDisk(song)?.let { synchronized(cache) { cache[song.identityKey] = it }; return it }

        val lines = runCatching {
            when (song.source) {
                SongSource.NETEASE -> {
                    val (lyric, trans) = NetEaseApi.lyricWithTranslation(song.id)
                    // An empty lyric gives no lines, even if a translation came back.
                    if (lyric.isNullOrEmpty()) emptyList()
                    else LyricParser.parse(lyric, trans)
                }
                SongSource.QQ -> {
                    val lrc = song.qqMid?.let { QQMusicApi.lyric(it) }
                    lrc?.let { LyricParser.parse(it) } ?: emptyList()
                }
                SongSource.KUGOU -> {
                    // A missing or empty hash skips the request.
                    song.kugouHash?.takeIf { it.isNotEmpty() }
                        ?.let { KugouMusicApi.lyric(it, song.duration) }
                        ?.let { LyricParser.parse(it) } ?: emptyList()
                }
                SongSource.BILIBILI -> {
                    // 取首个《书名号》内的作品名去网易匹配
                    val core = Regex("《([^》]{1,40})》").find(song.name)
                        ?.groupValues?.get(1)?.trim()
                    if (core.isNullOrEmpty()) emptyList()
                    else neteaseMatchLyrics(song.copy(name = core, artists = ""),
                        strictDuration = true)
                }
                // 其余来源 → 跨源到网易云按歌名+歌手匹配取歌词
                else -> neteaseMatchLyrics(song)
            }
        }.getOrDefault(emptyList()).filter { it.text.isNotBlank() || it.translation != null }

        // Lines with blank text and no translation were filtered out above, so a lyric of empty
        // timestamps is not cached and is fetched again next time.
        if (lines.isNotEmpty()) {
            synchronized(cache) { cache[song.identityKey] = lines }
            writeDisk(song, lines)
        }
        return lines
    }

    /** 后台补记：对还没有歌词磁盘缓存的歌，逐首拉一次歌词并持久化。 */
    suspend fun backfill(songs: List<Song>) {
        var got = 0
        for (s in songs) {
            // Only the disk file is checked; a song cached only in memory still goes through
            // lyrics.
            if (fileFor(s).exists()) continue
            val lines = lyrics(s)                       // 拉取 + 写磁盘持久化
            if (lines.isNotEmpty()) got++
            kotlinx.coroutines.delay(400)               // 限速
        }
        if (got > 0) BeansLogger.log("已下载的歌补存歌词：$got 首")
    }

    // Every character other than letters, digits, underscore and hyphen becomes "_", e.g. key
    // "qq:abc.1" gives "qq_abc_1.json".
    private fun fileFor(song: Song) =
        File(dir, song.identityKey.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".json")

    private fun readDisk(song: Song): List<LyricLine>? = runCatching {
        val f = fileFor(song)
        if (!f.exists()) return null
        val arr = JSONArray(f.readText())
        val out = ArrayList<LyricLine>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Keys t, x and r match those written by writeDisk; r is present only for lines with a
            // translation.
            out.add(LyricLine(o.getDouble("t"), o.optString("x"),
                if (o.has("r")) o.getString("r") else null))
        }
        // The eviction in writeDisk sorts on this timestamp, so a read counts as recent use.
        f.setLastModified(System.currentTimeMillis())    // 视为新使用，淘汰尽量保留常用歌
        out.takeIf { it.isNotEmpty() }
    }.getOrNull()

    private fun writeDisk(song: Song, lines: List<LyricLine>) {
        runCatching {
            val arr = JSONArray()
            for (l in lines) arr.put(JSONObject().put("t", l.time).put("x", l.text)
                .apply { l.translation?.let { put("r", it) } })
            fileFor(song).writeText(arr.toString())
            // 文件过多时淘汰最久未用的
            val files = dir.listFiles() ?: return
            if (files.size > DISK_MAX) {
                // Example: 3,001 files delete the 201 oldest, leaving 2,800, so eviction does not
                // run on every write.
                files.sortedBy { it.lastModified() }.take(files.size - DISK_MAX + 200).forEach { it.delete() }
            }
        }
    }

    /** 用歌名+首位歌手到网易云搜索，取首个匹配歌曲的歌词 */
    private suspend fun neteaseMatchLyrics(song: Song, strictDuration: Boolean = false): List<LyricLine> {
        // Takes the first artist before "、", "/" or ","; e.g. "A/B" gives "A".
        val firstArtist = song.artists.split('、', '/', ',').firstOrNull()?.trim().orEmpty()
        val keyword = listOf(song.name, firstArtist).filter { it.isNotEmpty() }.joinToString(" ")
        val cands = runCatching { NetEaseApi.search(keyword, limit = 10) }.getOrDefault(emptyList())
        // 找“名字+时长”都匹配的：时长容差 8 秒
        val match = cands.firstOrNull {
            // A duration of zero or less means unknown and skips the check; with 200 s, a
            // candidate of 207.5 s passes and one of 208 s fails.
            it.name.equals(song.name, ignoreCase = true) &&
                (song.duration <= 0 || kotlin.math.abs(it.duration - song.duration) < 8.0)
        } ?: run {
            // strictDuration：只信"名字+时长"双重匹配
            if (strictDuration) return emptyList()
            // 宽松兜底：名字对上即可
            cands.firstOrNull { it.name.equals(song.name, ignoreCase = true) }
                ?: return emptyList()
        }
        // Fetches lyrics by the NetEase id of the matched result, not by the original song's id.
        val (lyric, trans) = NetEaseApi.lyricWithTranslation(match.id)
        return if (lyric.isNullOrEmpty()) emptyList() else LyricParser.parse(lyric, trans)
    }
}
