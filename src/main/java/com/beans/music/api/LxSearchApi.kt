package com.beans.music.api

import com.beans.music.core.Http
import com.beans.music.core.arr
import com.beans.music.core.int_
import com.beans.music.core.objects
import com.beans.music.core.str
import com.beans.music.core.urlEncode
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.sync.LxMusicInfo
import org.json.JSONObject

/** 酷我、咪咕的歌曲搜索（播放走自定义音源，musicInfo 存进 lxInfo）；page 从 1 起。 */
object LxSearchApi {
    suspend fun kuwo(keyword: String, page: Int, limit: Int): List<Song> {
        val url = "http://search.kuwo.cn/r.s?client=kt&all=${urlEncode(keyword)}&pn=${page - 1}&rn=$limit&ft=music&rformat=json&encoding=utf8&vipver=1"
        return JSONObject(Http.get(url).text).arr("abslist").objects().mapNotNull { o ->
            // MUSICRID 形如 MUSIC_123
            val id = o.str("MUSICRID")?.substringAfter("MUSIC_")?.toLongOrNull() ?: return@mapNotNull null
            Song(id, o.str("SONGNAME") ?: "", o.str("ARTIST")?.replace("&", " / ") ?: "", o.str("ALBUM") ?: "",
                duration = (o.int_("DURATION") ?: 0).toDouble(), source = SongSource.KUWO)
        }.map(LxMusicInfo::ensure)
    }

    suspend fun migu(keyword: String, page: Int, limit: Int): List<Song> {
        val url = "https://m.music.migu.cn/migu/remoting/scr_search_tag?keyword=${urlEncode(keyword)}&pgc=$page&rows=$limit&type=2"
        return JSONObject(Http.get(url, mapOf("Referer" to "https://m.music.migu.cn/")).text).arr("musics").objects().mapNotNull { o ->
            val id = o.str("copyrightId")?.toLongOrNull() ?: return@mapNotNull null
            Song(id, o.str("songName") ?: "", o.str("singerName")?.replace(", ", " / ") ?: "", o.str("albumName") ?: "",
                o.str("cover"), (o.int_("duration") ?: 0).toDouble(), SongSource.MIGU)
        }.map(LxMusicInfo::ensure)
    }
}
