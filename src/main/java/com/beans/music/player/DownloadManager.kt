package com.beans.music.player

import com.beans.music.api.BilibiliApi
import com.beans.music.api.KugouMusicApi
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.core.Http
import com.beans.music.core.Prefs
import com.beans.music.core.await
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.model.ThirdPartyAudioQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import okhttp3.Request
import java.io.File
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Any quality other than the three named maps to the top tier.
 */
internal val ThirdPartyAudioQuality.neteaseLevel: String
    get() = when (this) {
        ThirdPartyAudioQuality.KB128 -> "standard"
        ThirdPartyAudioQuality.KB320 -> "exhigh"
        ThirdPartyAudioQuality.FLAC -> "lossless"
        else -> "hires"
    }

internal val ThirdPartyAudioQuality.beansQuality: BeansAudioQuality
    get() = when (this) {
        ThirdPartyAudioQuality.KB128 -> BeansAudioQuality.STANDARD
        ThirdPartyAudioQuality.KB320 -> BeansAudioQuality.EXHIGH
        ThirdPartyAudioQuality.FLAC -> BeansAudioQuality.LOSSLESS
        else -> BeansAudioQuality.HIRES
    }

/**
 * Only the two bitrate tiers produce mp3; every other quality gets flac.
 */
internal val ThirdPartyAudioQuality.defaultFileExtension: String
    get() = if (this == ThirdPartyAudioQuality.KB128 || this == ThirdPartyAudioQuality.KB320) "mp3" else "flac"

/**
 * 下载管理：已下载列表（持久化）、下载队列（并发上限）、听歌时自动缓存开关。文件存到 Music/。
 */
object DownloadManager {
    private const val KEY = "beans.downloads"
    private const val AUTO_CACHE_KEY = "beans.download.autoCache"

    var autoCache: Boolean
        get() = Prefs.bool(AUTO_CACHE_KEY, false)
        set(value) = Prefs.putBool(AUTO_CACHE_KEY, value)

    internal val _downloads = MutableStateFlow(Prefs.obj<List<Song>>(KEY) ?: emptyList())
    val downloads: StateFlow<List<Song>> = _downloads.asStateFlow()
    val persistLock = Any()
    /** 同时最多 2 个下载。 */
    val limiter = Semaphore(2)
    /** 排队或下载中的歌曲 key。 */
    private val active = ConcurrentHashMap.newKeySet<String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun mutateDownloads(f: (List<Song>) -> List<Song>) = synchronized(persistLock) {
        _downloads.value = f(_downloads.value)
        Prefs.putObj(KEY, _downloads.value)
    }

    fun unmarkActive(key: String) { active.remove(key) }

    /** 已下载且文件还在时的本地路径。 */
    fun localPathFor(song: Song): String? =
        _downloads.value.firstOrNull { it.identityKey == song.identityKey }?.localPath?.takeIf { MusicFiles.exists(it) }

    fun isDownloaded(song: Song): Boolean = localPathFor(song) != null

    /** 试听片段：一分钟以上的歌，文件按 96 kbps 算却放不满一半时长。 */
    fun looksLikeClip(song: Song, bytes: Long): Boolean = song.duration > 60 && bytes < song.duration * 6_000

    fun mimeFor(ext: String): String = when (ext.lowercase()) {
        "mp3" -> "audio/mpeg"; "flac" -> "audio/flac"; "m4a" -> "audio/mp4"; "aac" -> "audio/aac"; "ogg" -> "audio/ogg"
        else -> "application/octet-stream"
    }

    fun writeToMusic(name: String, mime: String, write: (OutputStream) -> Unit): String = MusicFiles.write(name, mime, write)

    /** 加入下载队列（下载音质）；已下载或已在队列中时忽略。 */
    fun enqueue(song: Song, autoDownload: Boolean = false) {
        if (isDownloaded(song) || !active.add(song.identityKey)) return
        scope.launch { enqueueDownload(song, ThirdPartyAudioQuality.downloadCurrent, silent = autoDownload) }
    }

    /** 把预加载好的文件收为下载。 */
    fun adoptFile(song: Song, file: File, ext: String) {
        if (!active.add(song.identityKey)) return
        scope.launch { adoptCachedFile(song, ext, file) }
    }

    /** 按 [quality] 取官方地址，拿不到时走第三方音源；返回 (文件路径, 实际音质)。 */
    suspend fun download(song: Song, quality: ThirdPartyAudioQuality): Result<Pair<String, ThirdPartyAudioQuality>> = runCatching {
        val official = officialUrl(song, quality)
        val tp = if (official == null) PlayerController.resolveThirdParty(song, quality, emptySet()) else null
        val url = official ?: tp?.url ?: error("没有可用的下载地址")
        val actual = tp?.quality ?: quality
        val ext = actual.defaultFileExtension
        val safeName = "${song.name} - ${song.artists}".replace(Regex("[\\/:*?\"<>|]"), "-") + ".$ext"
        val req = Request.Builder().url(url).apply {
            PlayerController.headersFor(url, tp == null).forEach { (k, v) -> header(k, v) }
        }.build()
        val path = Http.withTimeout(300).newCall(req).await().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            downloadSavedBody(safeName, ext, resp.body)
        }
        if (looksLikeClip(song, File(path).length())) { MusicFiles.delete(path); error("只是试听片段") }
        path to actual
    }

    private suspend fun officialUrl(song: Song, q: ThirdPartyAudioQuality): String? = runCatching {
        when (song.source) {
            SongSource.NETEASE -> NetEaseApi.songURLInfo(listOf(song.id), q.neteaseLevel)[song.id]?.takeIf { !it.freeTrial }?.url
            SongSource.QQ -> song.qqMid?.let { QQMusicApi.songURLResult(it, song.qqMediaMid, q.beansQuality)?.url }
            SongSource.KUGOU -> KugouMusicApi.songURL(song, q.beansQuality)
            SongSource.BILIBILI -> song.bvid?.let { BilibiliApi.audio(it, song.biliCid).url }
            else -> null
        }
    }.getOrNull()
}
