/*
 * Downloads songs into Music/ and keeps a list of downloaded songs in Prefs, exposed as a
 * StateFlow. enqueue and adoptFile first claim the song's identity key in an active set and then
 * launch work on an IO scope. enqueueDownload runs download under a two-permit semaphore, and both
 * paths record the song through mutateDownloads and release the key in finally. download asks the
 * song's source for an official URL, falls back to a third-party resolver, streams the body to
 * Music/, and rejects files too small for the song's length. Lyrics are fetched after each
 * completed download.
 */
package com.beans.music.player

import com.beans.music.api.BilibiliApi
import com.beans.music.api.KugouMusicApi
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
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
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.File
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns the quality into the NetEase level string sent to songURLInfo; every value other than the
 * three listed becomes "hires".
 */
internal val ThirdPartyAudioQuality.neteaseLevel: String
    get() = when (this) {
        ThirdPartyAudioQuality.KB128 -> "standard"
        ThirdPartyAudioQuality.KB320 -> "exhigh"
        ThirdPartyAudioQuality.FLAC -> "lossless"
        else -> "hires"
    }

/**
 * The same mapping onto BeansAudioQuality, used for the QQ and Kugou URL requests; unlisted values
 * become HIRES.
 */
internal val ThirdPartyAudioQuality.beansQuality: BeansAudioQuality
    get() = when (this) {
        ThirdPartyAudioQuality.KB128 -> BeansAudioQuality.STANDARD
        ThirdPartyAudioQuality.KB320 -> BeansAudioQuality.EXHIGH
        ThirdPartyAudioQuality.FLAC -> BeansAudioQuality.LOSSLESS
        else -> BeansAudioQuality.HIRES
    }

/**
 * Sets the saved file's extension and MIME type from the quality alone: the two bitrates give mp3,
 * and every other value gives flac.
 */
internal val ThirdPartyAudioQuality.defaultFileExtension: String
    get() = if (this == ThirdPartyAudioQuality.KB128 || this == ThirdPartyAudioQuality.KB320) "mp3" else "flac"

/**
 * 下载管理：已下载列表（持久化）、下载队列（并发上限）、听歌时自动缓存开关。文件存到 Music/。
 */
object DownloadManager {
    /**
     * The whole downloaded list is stored under this one Prefs key, so every change rewrites the
     * full list.
     */
    private const val KEY = "beans.downloads"
    private const val AUTO_CACHE_KEY = "beans.download.autoCache"

    /**
     * Each read and write goes straight to Prefs, and the default is off.
     */
    var autoCache: Boolean
        get() = Prefs.bool(AUTO_CACHE_KEY, false)
        set(value) = Prefs.putBool(AUTO_CACHE_KEY, value)

    /**
     * Seeded from Prefs when the object first loads; a null from Prefs starts the list empty.
     */
    internal val _downloads = MutableStateFlow(Prefs.obj<List<Song>>(KEY) ?: emptyList())
    val downloads: StateFlow<List<Song>> = _downloads.asStateFlow()
    /**
     * Serialises the read-modify-write in mutateDownloads so two finishing downloads cannot
     * overwrite each other's update, and gives clearAllDownloads a consistent snapshot.
     */
    val persistLock = Any()
    /** 同时最多 2 个下载。 */
    val limiter = Semaphore(2)
    /** 排队或下载中的歌曲 key。 */
    private val active = ConcurrentHashMap.newKeySet<String>()
    /**
     * SupervisorJob keeps one failed download coroutine from cancelling the others on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * f receives the current list and its result is both published and persisted while the lock is
     * held, so f should stay quick.
     */
    fun mutateDownloads(f: (List<Song>) -> List<Song>) = synchronized(persistLock) {
        _downloads.value = f(_downloads.value)
        Prefs.putObj(KEY, _downloads.value)
    }

    /**
     * Releases the claim taken in enqueue or adoptFile, so the song can be queued again.
     */
    fun unmarkActive(key: String) { active.remove(key) }

    /** 已下载且文件还在时的本地路径。 */
    fun localPathFor(song: Song): String? =
        _downloads.value.firstOrNull { it.identityKey == song.identityKey }?.localPath?.takeIf { MusicFiles.exists(it) }

    /**
     * True only when a record exists and MusicFiles still finds its file; if the file was deleted,
     * the stale record stays but the song can be downloaded again.
     */
    fun isDownloaded(song: Song): Boolean = localPathFor(song) != null

    /** 试听片段：一分钟以上的歌，文件按 96 kbps 算却放不满一半时长。 */
    fun looksLikeClip(song: Song, bytes: Long): Boolean = song.duration > 60 && bytes < song.duration * 6_000

    /**
     * The extension is lowercased first, so "FLAC" matches too; unknown extensions get a generic
     * binary type.
     */
    fun mimeFor(ext: String): String = when (ext.lowercase()) {
        "mp3" -> "audio/mpeg"; "flac" -> "audio/flac"; "m4a" -> "audio/mp4"; "aac" -> "audio/aac"; "ogg" -> "audio/ogg"
        else -> "application/octet-stream"
    }

    /**
     * The returned string is stored as localPath and later passed back to MusicFiles.exists and
     * MusicFiles.delete.
     */
    fun writeToMusic(name: String, mime: String, write: (OutputStream) -> Unit): String = MusicFiles.write(name, mime, write)

    /** 加入下载队列（下载音质）；已下载或已在队列中时忽略。 */
    fun enqueue(song: Song, autoDownload: Boolean = false) {
        // active.add checks and claims in one atomic step, so a second call for the same song
        // returns here. A song already downloaded returns before any claim, so there is nothing to
        // release.
        if (isDownloaded(song) || !active.add(song.identityKey)) return
        // Uses the current download-quality setting; autoDownload switches feedback from toasts to
        // log lines.
        scope.launch { enqueueDownload(song, ThirdPartyAudioQuality.downloadCurrent, silent = autoDownload) }
    }

    /**
     * The caller must already hold the song's key in active. Waiting for a permit happens inside
     * try, so finally releases the key on success, on failure and on cancellation while queued.
     */
    internal suspend fun enqueueDownload(
        song: Song,
        quality: ThirdPartyAudioQuality,
        silent: Boolean,
    ) {
        try {
            limiter.withPermit {
                // download returns a Result, so errors arrive in onFailure instead of being thrown
                // here.
                download(song, quality).onSuccess { (path, actual) ->
                    val stored = song.copy(localPath = path)
                    // The new record goes first and replaces any record with the same key, keeping
                    // one entry per song with the newest first.
                    mutateDownloads { listOf(stored) + it.filterNot { d -> d.identityKey == song.identityKey } }
                    // Stores lyrics so the downloaded song has them offline; save ignores any
                    // error.
                    LyricsRepository.save(song)
                    if (silent) {
                        BeansLogger.log("自动缓存完成：${song.name}（${actual.displayName}）")
                    } else {
                        // actual differs from quality only when a third-party source supplied a
                        // different quality.
                        ToastCenter.show(
                            if (actual != quality) "下载完成（已降级为 ${actual.displayName}）：${song.name}"
                            else "下载完成：${song.name}",
                        )
                    }
                }.onFailure { e ->
                    if (silent) BeansLogger.log("自动缓存失败：${song.name}｜${e.message}", level = LogLevel.WARN)
                    else ToastCenter.show("下载失败：${song.name}｜${e.message}")
                }
            }
        } finally {
            unmarkActive(song.identityKey)
        }
    }

    /** 把预加载好的文件收为下载。 */
    fun adoptFile(song: Song, file: File, ext: String) {
        // Claims the key like enqueue but skips the isDownloaded check, so adopting an already
        // downloaded song replaces its record.
        if (!active.add(song.identityKey)) return
        scope.launch { adoptCachedFile(song, ext, file) }
    }

    /**
     * 直接采用现成的本地文件 [file]，写入 Music/ 并记为已下载。
     *
     * 无论成功与否，本函数都在 finally 中释放该歌曲的活动标记。
     */
    internal suspend fun adoptCachedFile(song: Song, ext: String, file: File) {
        try {
            // Turns / : * ? " < > | into "-"; e.g. name "Live: A/B" with artists "X" and ext flac
            // gives "Live- A-B - X.flac".
            val safeName = "${song.name} - ${song.artists}".replace(Regex("[\\/:*?\"<>|]"), "-") + ".$ext"
            // Copies the whole local file into Music/ and leaves the source file where it was.
            val savedUri = writeToMusic(safeName, mimeFor(ext)) { out ->
                file.inputStream().use { it.copyTo(out) }
            }
            mutateDownloads { list ->
                listOf(song.copy(localPath = savedUri)) +
                    list.filterNot { it.identityKey == song.identityKey }
            }
            LyricsRepository.save(song)
            BeansLogger.log("自动缓存完成（用预加载好的文件）：${song.name}")
        } catch (e: Exception) {
            // Any failure while copying or recording is only logged; the song is not retried.
            BeansLogger.log("自动缓存失败：${song.name}｜${e.message}", LogLevel.WARN)
        } finally {
            unmarkActive(song.identityKey)
        }
    }

    /** 按 [quality] 取官方地址，拿不到时走第三方音源；返回 (文件路径, 实际音质)。 */
    suspend fun download(song: Song, quality: ThirdPartyAudioQuality): Result<Pair<String, ThirdPartyAudioQuality>> = runCatching {
        // officialUrl turns any API error into null, so an error falls through to the third-party
        // path.
        val official = officialUrl(song, quality)
        // A third-party source is resolved only when no official URL exists; an empty set is
        // passed as the third argument.
        val tp = if (official == null) PlayerController.resolveThirdParty(song, quality, emptySet()) else null
        // The official URL wins; with neither URL, error() makes the whole Result a failure.
        val url = official ?: tp?.url ?: error("没有可用的下载地址")
        // For an official URL the requested quality is taken as the quality delivered.
        val actual = tp?.quality ?: quality
        val ext = actual.defaultFileExtension
        val safeName = "${song.name} - ${song.artists}".replace(Regex("[\\/:*?\"<>|]"), "-") + ".$ext"
        val req = Request.Builder().url(url).apply {
            // The boolean tells headersFor whether the URL came from the official source.
            PlayerController.headersFor(url, tp == null).forEach { (k, v) -> header(k, v) }
        }.build()
        // use closes the response once the body has been written, whether or not writing succeeds.
        val path = Http.withTimeout(300).newCall(req).await().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            downloadSavedBody(safeName, ext, resp.body)
        }
        // Example: a 200-second song needs at least 200 × 6,000 = 1,200,000 bytes, so a smaller
        // file is deleted and reported as a trial clip.
        if (looksLikeClip(song, File(path).length())) { MusicFiles.delete(path); error("只是试听片段") }
        path to actual
    }

    /**
     * 流式写入：把 [body] 的字节流直接写到 Music/，不把整首音频加载进内存。
     */
    internal suspend fun downloadSavedBody(
        safeName: String,
        ext: String,
        body: ResponseBody,
    ): String = writeToMusic(safeName, mimeFor(ext)) { out ->
        body.byteStream().use { it.copyTo(out) }
    }

    /**
     * Each source needs its own id field, so a QQ song without qqMid or a Bilibili song without
     * bvid yields null. NetEase free-trial URLs are dropped.
     */
    private suspend fun officialUrl(song: Song, q: ThirdPartyAudioQuality): String? = runCatching {
        when (song.source) {
            SongSource.NETEASE -> NetEaseApi.songURLInfo(listOf(song.id), q.neteaseLevel)[song.id]?.takeIf { !it.freeTrial }?.url
            SongSource.QQ -> song.qqMid?.let { QQMusicApi.songURLResult(it, song.qqMediaMid, q.beansQuality)?.url }
            SongSource.KUGOU -> KugouMusicApi.songURL(song, q.beansQuality)
            SongSource.BILIBILI -> song.bvid?.let { BilibiliApi.audio(it, song.biliCid).url }
            else -> null
        }
    }.getOrNull()

    /**
     * 清空所有已下载音频：删除 Music/ 文件 + 从已下载列表移除。保留歌词缓存。
     * @return 删除的歌曲数量。
     */
    internal suspend fun clearAllDownloads(): Int {
        // Works on a snapshot; songs that finish downloading during deletion are not in it and
        // survive the filter below.
        val victims = synchronized(persistLock) { _downloads.value }
        for (s in victims) {
            val uri = s.localPath ?: continue
            // 单个文件删除失败不影响其余条目
            runCatching { MusicFiles.delete(uri) }
        }
        // Removal goes by the snapshot's keys, so records added after the snapshot stay.
        val victimKeys = victims.map { it.identityKey }.toSet()
        mutateDownloads { list -> list.filterNot { it.identityKey in victimKeys } }
        BeansLogger.log("清空已下载：删除 ${victims.size} 首")
        // The count includes records without a localPath and files whose delete failed.
        return victims.size
    }
}
