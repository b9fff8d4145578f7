/*
 * Runs one app-wide player: a queue with sequential, repeat-one and shuffle modes, resolution of
 * each song's playable URL, staged recovery from playback failures, history, play counts and a
 * saved queue snapshot. Control flows from queue operations into loadCurrent, which tries a local
 * file, then a preloaded file, then launches network resolution; resolvePlayback picks an official
 * or third-party URL per source, and setupPlayer hands it to the engine. Engine callbacks update
 * the shared UI state flow and send errors to handlePlaybackFailure, which tries each recovery
 * step in a fixed order before finishUnrecoverableFailure. loadGeneration, the current song's
 * identityKey and the per-song retry maps are shared by these paths so that late results for an
 * older load can be told apart. Coroutines launched here run on the main dispatcher.
 */
package com.beans.music.player

import android.net.Uri
import com.beans.music.api.BilibiliApi
import com.beans.music.api.KugouMusicApi
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.AuthHosts
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.NetworkMonitor
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.model.ThirdPartyAudioQuality
import com.beans.music.source.BuiltinSource
import com.beans.music.source.UnblockService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import java.io.File

/**
 * 播放控制器核心。负责：
 *  - 队列 + 顺序/单曲/随机 三种模式 + 手动切歌
 *  - 解析每首歌的最终播放地址：官方 + 可选自定义音源
 *  - 播放失败的分级恢复：第三方换源降档、QQ 官方换档、QQ 转第三方、酷狗回退标准音质
 *  - 无法恢复时 10 秒后自动切下一首（连续 3 首失败即停止）
 *  - 播放历史 200 首、累计播放计数
 *  - 持久化（队列+播放点跨重启恢复）+ 睡眠定时
 */
object PlayerController {
    /**
     * Preference keys; STATE_KEY carries a version suffix in its name, and the snapshot stored
     * under it is rewritten on every forced persist.
     */
    private const val HISTORY_KEY = "beans.history"
    private const val COUNTS_KEY = "beans.playcounts"
    private const val PLAY_MODE_KEY = "beans.player.playMode"
    private const val STATE_KEY = "beans.player.playbackState.v1"
    /**
     * Read with a default of true, so failures auto-skip unless the user turns it off; when online
     * the skip also needs more than one queued song.
     */
    const val AUTO_SKIP_KEY = "beans.playback.autoSkipOnFailure"

    /** 启动时自动恢复上次的播放（默认关闭）。 */
    const val AUTO_RESUME_KEY = "beans.playback.autoResumeLast"

    /**
     * SupervisorJob stops one failed child from cancelling the other jobs in this scope;
     * Main.immediate runs launched blocks on the main thread, without a dispatch hop when the
     * caller is already on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ── 播放队列与模式 ──────────────────────────────────────────
    internal val _state = MutableStateFlow(PlayerUiState())
    /**
     * Read-only view for observers; all changes go through _state.update, which other code in the
     * module can also call because _state is internal.
     */
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /**
     * Loaded once from prefs when the object is created; pushHistory keeps it newest-first,
     * de-duplicated by identityKey and capped at 200.
     */
    private val _history = MutableStateFlow(Prefs.obj<List<Song>>(HISTORY_KEY) ?: emptyList())
    val history: StateFlow<List<Song>> = _history.asStateFlow()
    /**
     * Play counts keyed by identityKey; the whole map is written back to prefs after each
     * increment.
     */
    private val playCounts: MutableMap<String, Int> =
        (Prefs.obj<Map<String, Int>>(COUNTS_KEY) ?: emptyMap()).toMutableMap()

    /** 播放顺序（随机模式下打乱）+ 当前指针。 */
    private var playOrder: List<Int> = emptyList()
    /**
     * Index into playOrder, not into the queue; outside shuffle, playOrder is 0..n-1, so the two
     * values match.
     */
    private var orderPosition = 0

    /** 切到不同歌时递增；异步解析回来校验，避免旧结果抢占新歌。 */
    internal var loadGeneration = 0
    /**
     * At most one network resolution runs at a time, because loadCurrent cancels this job before
     * launching a new one.
     */
    private var loadJob: Job? = null
    private var sleepJob: Job? = null
    private var failureSkipJob: Job? = null
    /**
     * Cancelled when playback starts or becomes ready, on every new load and before a new check is
     * scheduled.
     */
    private var stallJob: Job? = null

    /**
     * Key of the last counted song; the same song is counted again only after a different song has
     * been counted.
     */
    private var lastCountedSongKey: String? = null
    /**
     * Time of the last snapshot write; unforced persistState calls are throttled to one per 2 s,
     * and tick writes once 3 s have passed.
     */
    private var lastPersistAt = 0L
    /** 连续播放失败计数；任一首播成功即清零。达 3 首停止自动切歌。 */
    private var consecutiveFailures = 0
    /** 已回退过标准音质的酷狗歌曲（每首只回退一次）。 */
    private var kugouStandardFallbackSongKey: String? = null

    /** 每首歌已失败过的第三方域名（重试时跳过）。 */
    private val thirdPartyExcludedHosts = HashMap<String, MutableSet<String>>()
    /** 每首歌已尝试过的第三方品质 raw（去重，避免同一档无限重试）。 */
    internal val attemptedThirdPartyQualities = HashMap<String, MutableSet<String>>()
    /** 当前这首的第三方解析品质，用于降档链的起点。 */
    private var activeThirdPartyQuality: ThirdPartyAudioQuality? = null
    /** 每首歌已尝试过的 QQ 官方 BR 档位（重新加载时清空）。 */
    internal val attemptedQQOfficialBRs = HashMap<String, MutableSet<String>>()
    /** 第三方/QQ 官方地址恢复互斥：一首歌任一时刻只允许一个恢复链在飞。 */
    internal var recoveryInFlightSongKey: String? = null
    /** 不可恢复失败终止后记住歌曲 key，避免旧异步链重复触发。 */
    internal var finalizedFailureSongKey: String? = null

    // 无网络等待 + QQ 登录过期提醒节流
    /** 无网络时挂起重试的歌曲 key（网络恢复后用）。 */
    private var retryWhenOnlineSongKey: String? = null
    /**
     * Guards NetworkMonitor.onOnline so the listener is added once for the object's lifetime;
     * later offline waits only overwrite retryWhenOnlineSongKey.
     */
    private var onlineListenerRegistered = false
    /** QQ 登录过期提醒节流（半小时一次，见 remindQQLoginExpiredIfNeeded）。 */
    private var lastQQExpiredReminderAt = 0L
    /** QQ 官方失败→第三方兜底每首只尝试一次。 */
    private var qqThirdPartyFallbackSongKey: String? = null

    /**
     * Read by the header lambda given to the engine, so a write in setupPlayer is visible to
     * whatever thread calls that lambda.
     */
    @Volatile
    private var currentIsThirdParty = false
    /**
     * Host of the current URL; handlePlaybackFailure passes it to retryThirdPartyIfNeeded so that
     * host is excluded next time.
     */
    private var currentUrlHost: String? = null
    /**
     * Seconds to start from at the next load; set by loadCurrent, by restore and by seeks made
     * without media, and reset to 0 once setupPlayer has passed it to the engine.
     */
    private var pendingResume = 0.0

    /** QQ 登录已过期时提醒用户（半小时内只提醒一次）。 */
    private fun remindQQLoginExpiredIfNeeded() {
        val auth = QQMusicAuth
        // Only a logged-in session that is marked expired triggers a reminder.
        if (auth.loggedIn && auth.expired.value) {
            val now = System.currentTimeMillis()
            // The timestamp moves only when a reminder is shown: a reminder at 0 min, a check at
            // 10 min returns here, and one at 31 min shows again because 31×60,000 ≥ 1,800,000 ms.
            if (now - lastQQExpiredReminderAt < 30 * 60_000L) return
            lastQQExpiredReminderAt = now
            BeansLogger.log("提醒：QQ 音乐登录已过期，这首歌没用上 QQ 自己的会员")
            ToastCenter.show("QQ 音乐登录已过期，这首没用上你的 QQ 会员。到「我的」重新登录后更快、音质更好")
        }
    }

    /**
     * Created on first use, after the object's fields are set, so engineEvents is ready; the
     * header lambda treats the URL as official whenever the current source is not third-party.
     */
    internal val engine: AudioEngine by lazy {
        createAudioEngine(engineEvents) { uri ->
            playbackHeaders(uri, !currentIsThirdParty)
        }
    }

    private val engineEvents = object : AudioEngine.Events {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.update { it.copy(isPlaying = isPlaying) }
            if (isPlaying) {
                stallJob?.cancel()
                // Real playback proves the current URL works, so the failure streak that stops
                // auto-skip at 3 starts over, and any wait for the network is dropped.
                consecutiveFailures = 0
                retryWhenOnlineSongKey = null
                _state.update { it.copy(isBuffering = false, loadFailed = false) }
                countPlayIfNeeded()
            }
            // Unforced, so rapid play/pause changes write at most one snapshot per 2 s.
            persistState()
        }

        override fun onBuffering() {
            _state.update { it.copy(isBuffering = true) }
            // Each buffering event restarts the stall check for the load generation current at
            // that moment.
            scheduleStallCheck()
        }

        override fun onReady() {
            stallJob?.cancel()
            _state.update { it.copy(isBuffering = false) }
        }

        override fun onEnded() {
            onTrackEnded()
        }

        override fun onError(description: String) {
            // Errors that arrive with no current song are ignored.
            val song = currentSong ?: return
            BeansLogger.log("播放器错误：${song.name}｜$description", LogLevel.ERROR)
            handlePlaybackFailure(song, "播放器加载失败：$description")
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean) {
            _state.update { it.copy(playWhenReady = playWhenReady) }
        }
    }

    /** 解析出的「最终播放地址」。 */
    class PlaybackSource(
        val url: String,
        val isThirdParty: Boolean,
        val tpQuality: ThirdPartyAudioQuality?,
        val label: String,
        /** QQ 官方已尝试过的 BR 档位。 */
        val qqAttempted: List<String> = emptyList(),
    )

    val currentSong: Song? get() = _state.value.currentSong

    /**
     * External sources count as enabled only while a builtin source is active; resolvePlayback and
     * the third-party recovery steps check this first.
     */
    private fun getExternalSourcesEnabled(): Boolean = BuiltinSource.activeSource() != null

    /** 还没有加载媒体时，按恢复进度加载当前歌曲。 */
    internal fun resumeIfNotLoaded() {
        // Starts from pendingResume, which restorePersistedState or a seek made without media may
        // have set.
        if (!engine.hasMedia && currentSong != null) loadCurrent(pendingResume)
    }

    /** 按播放地址的域名给出请求头（B 站 / QQ / 酷狗）。 */
    private fun playbackHeaders(uri: Uri?, official: Boolean): Map<String, String> {
        // No URI or no host gives no headers; all host matching below is done on the lowercased
        // host.
        val h = uri?.host?.lowercase() ?: return emptyMap()
        // Branch order matters: a Bilibili audio host is matched before the broad QQ substring
        // checks, and QQ before Kugou.
        return when {
            BilibiliApi.isAudioHost(h) -> BilibiliApi.PLAY_HEADERS
            isQQAudioHost(h) -> buildMap {
                put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:80.0) Gecko/20100101 Firefox/80.0")
                put("Referer", "https://y.qq.com/")
                val cookie = QQMusicAuth.cookieHeader
                // The login cookie is added only when AuthHosts allows it for this URI; official
                // is false for third-party URLs, so AuthHosts can treat those differently.
                if (cookie.isNotEmpty() && AuthHosts.qqCookieAllowed(uri, official)) put("Cookie", cookie)
            }
            h.contains("kugou.com") || h.contains("kgimg.com") -> buildMap {
                put("User-Agent", "Android15-1070-11440-46-0-DiscoveryDRADProtocol-wifi")
                put("Referer", "https://www.kugou.com/")
                val cookie = KugouMusicAuth.cookieHeader
                if (cookie.isNotEmpty() && AuthHosts.kugouCookieAllowed(uri, official)) put("Cookie", cookie)
            }
            else -> emptyMap()
        }
    }

    /**
     * Substring match, so any host containing one of these pieces counts, for example any
     * subdomain of qq.com.
     */
    private fun isQQAudioHost(host: String): Boolean =
        host.contains("qqmusic") || host.contains("qq.com") || host.contains("gtimg") || host.contains("gitv.tv")

    /**
     * Before media is loaded, progress is the pending resume point, so the UI shows where playback
     * will start.
     */
    fun getProgressSeconds(): Double = if (!engine.hasMedia) pendingResume else engine.positionMs / 1000.0
    fun getDurationSeconds(): Double {
        val durMs = engine.durationMs
        // Uses the engine duration once it is known (>0 ms), otherwise the song's metadata
        // duration, otherwise 0.
        return if (durMs > 0) durMs / 1000.0 else (currentSong?.duration ?: 0.0)
    }

    // MARK: 队列操作

    fun play(songs: List<Song>, startAt: Int = 0) {
        // An empty list is ignored and the current queue is kept.
        if (songs.isEmpty()) return
        consecutiveFailures = 0
        _state.update { it.copy(queue = songs) }
        // The order is rebuilt for the new queue first; jumpToOrderPosition then looks startAt up
        // in it, which matters in shuffle.
        buildPlayOrder()
        // startAt is clamped, so 7 in a 5-song queue starts at index 4 and -1 starts at 0.
        jumpToOrderPosition(startAt.coerceIn(0, songs.size - 1))
    }

    fun playSong(song: Song, context: List<Song>) {
        val idx = context.indexOfFirst { it.identityKey == song.identityKey }
        // A song missing from the context is put in front, so the queue becomes [song] + context
        // and playback starts at 0.
        if (idx < 0) play(listOf(song) + context, 0) else play(context, idx)
    }

    /** 把队列里的旧歌曲原地换成替身，保持位置和当前索引不变；换的是当前歌时重新加载。 */
    fun replaceInQueue(old: Song, replacement: Song) {
        val s = _state.value
        // Nothing happens if no queued song shares old's identityKey; every match is replaced, not
        // only the first.
        if (s.queue.none { it.identityKey == old.identityKey }) return
        val wasCurrent = s.currentSong?.identityKey == old.identityKey
        _state.update { st ->
            st.copy(queue = st.queue.map { if (it.identityKey == old.identityKey) replacement else it })
        }
        persistState(true)
        // Only a replaced current song reloads, from 0 because resumeAt is null; the play order is
        // kept because queue positions are unchanged.
        if (wasCurrent) loadCurrent(null)
    }

    /** 下一首播放：把这首歌放到队列当前歌曲后面。 */
    fun playNext(song: Song) {
        val s = _state.value
        if (s.queue.isEmpty()) {
            play(listOf(song), 0)
            return
        }
        // Drops other copies of the song but keeps the one playing now, so adding the current song
        // again duplicates it rather than moving it.
        val filtered = s.queue.filterNot { it.identityKey == song.identityKey && it.identityKey != s.currentSong?.identityKey }.toMutableList()
        // Position of the current song in the filtered queue, or 0 if there is none.
        val currentIdx = filtered.indexOfFirst { it.identityKey == s.currentSong?.identityKey }.coerceAtLeast(0)
        // Inserts right after the current song: current at 2 in a 5-song queue gives insertAt 3.
        val insertAt = (currentIdx + 1).coerceAtMost(filtered.size)
        filtered.add(insertAt, song)
        // currentIndex is rewritten because removing an earlier copy can move the current song
        // left by one.
        _state.update { it.copy(queue = filtered, currentIndex = currentIdx) }
        if (s.playMode == PlayMode.SHUFFLE) {
            // Keeps shuffle order aligned after the insert. A removed copy leaves the order and the
            // indices after it close up; then indices at or after insertAt shift by one, and the new
            // slot goes right after the current position. Example: order
            // [3,1,0,2], current 1, insertAt 2 gives [4,1,2,0,3].
            val kept = s.queue.indices.filterNot { i -> s.queue[i].let { it.identityKey == song.identityKey && it.identityKey != s.currentSong?.identityKey } }
            val shiftedOrder = playOrder.filter { it in kept }.map { kept.indexOf(it) }.map { if (it >= insertAt) it + 1 else it }.toMutableList()
            orderPosition = shiftedOrder.indexOf(currentIdx).coerceAtLeast(0)
            val insertPos = (orderPosition + 1).coerceAtMost(shiftedOrder.size)
            shiftedOrder.add(insertPos, insertAt)
            playOrder = shiftedOrder
        } else {
            // Outside shuffle the order is just 0..n-1, so rebuilding lines it up with the new
            // queue and currentIndex.
            buildPlayOrder()
        }
        persistState(true)
        ToastCenter.show("已加入下一首播放")
    }

    fun togglePlayPause() {
        if (!engine.hasMedia) {
            // 还没有加载媒体（如启动恢复后）：按恢复进度加载当前歌曲。
            currentSong?.let { loadCurrent(pendingResume) }
            return
        }
        // Resuming calls prepareIfIdle before play; pausing needs no preparation.
        if (engine.playWhenReady) engine.pause() else {
            engine.prepareIfIdle()
            engine.play()
        }
        // Forced write, so a pause or resume is saved at once instead of waiting for the throttle.
        persistState(true)
    }

    fun pause() { engine.pause() }

    fun next(manual: Boolean = true) {
        val s = _state.value
        if (s.queue.isEmpty()) return
        // A manual skip restarts the failure streak; auto-skip (manual=false) keeps it counting.
        if (manual) consecutiveFailures = 0
        // In repeat-one only a manual next restarts the song; automatic calls move on.
        if (s.playMode == PlayMode.REPEAT_ONE && manual) {
            restartCurrent(); return
        }
        advance()
        loadCurrent(null)
    }

    fun previous() {
        val s = _state.value
        if (s.queue.isEmpty()) return
        consecutiveFailures = 0
        if (s.playMode == PlayMode.SHUFFLE && playOrder.isNotEmpty()) {
            // Steps back through the shuffle order with wrap-around: from position 0 in a 4-entry
            // order it goes to position 3.
            orderPosition = (orderPosition - 1 + playOrder.size) % playOrder.size
            setIndex(playOrder[orderPosition])
        } else {
            // Sequential and repeat-one step back by queue index with wrap-around, so index 0 goes
            // to the last song.
            setIndex((s.currentIndex - 1 + s.queue.size) % s.queue.size)
        }
        loadCurrent(null)
    }

    fun seekTo(seconds: Double) {
        // Clamped to [0, duration]: seeking to 250 s in a 240 s song lands at 240.
        val clamped = seconds.coerceIn(0.0, getDurationSeconds().coerceAtLeast(0.0))
        // Without loaded media the target is stored as pendingResume and applied at the next load.
        if (!engine.hasMedia) pendingResume = clamped else engine.seekTo((clamped * 1000).toLong())
        persistState(true)
    }

    /**
     * Relative seek, clamped like seekTo: -10 at 5 s gives 0.
     */
    fun seekBy(delta: Double) { seekTo(getProgressSeconds() + delta) }

    fun togglePlayMode() {
        // Cycles sequential → repeat-one → shuffle → sequential; the raw name is saved and read
        // back in init.
        val next = when (_state.value.playMode) {
            PlayMode.SEQUENTIAL -> PlayMode.REPEAT_ONE
            PlayMode.REPEAT_ONE -> PlayMode.SHUFFLE
            PlayMode.SHUFFLE -> PlayMode.SEQUENTIAL
        }
        _state.update { it.copy(playMode = next) }
        Prefs.putString(PLAY_MODE_KEY, next.raw)
        // Entering shuffle draws a new random order; leaving it goes back to queue order.
        buildPlayOrder()
    }

    fun setRate(rate: Float) {
        _state.update { it.copy(rate = rate) }
        // The rate is kept in state so setupPlayer applies it to every new load.
        engine.setRate(rate)
    }

    fun playQueueIndex(index: Int) {
        // Out-of-range indices are ignored; the index is a queue index, which jumpToOrderPosition
        // maps to its shuffle slot.
        if (index < 0 || index >= _state.value.queue.size) return
        consecutiveFailures = 0
        jumpToOrderPosition(index)
    }

    fun removeFromQueue(index: Int) {
        // 队列只剩一首时不移除。
        val s = _state.value
        if (index !in s.queue.indices || s.queue.size <= 1) return
        val newQueue = s.queue.toMutableList().also { it.removeAt(index) }
        var newIndex = s.currentIndex
        val removingCurrent = index == s.currentIndex
        // The current index follows the removal: with current 3, removing 1 gives 2; removing the
        // current song keeps the index, which now points at the next song, or moves to the new
        // last song if it was last.
        if (index < s.currentIndex) newIndex--
        else if (removingCurrent) newIndex = newIndex.coerceAtMost(newQueue.lastIndex)
        _state.update { it.copy(queue = newQueue, currentIndex = newIndex) }
        // Rebuilding reshuffles in shuffle mode, because removal shifts every later index.
        buildPlayOrder()
        // Only removing the current song triggers a reload, from the start.
        if (removingCurrent) loadCurrent(null)
        persistState(true)
    }

    fun moveInQueue(from: Int, to: Int) {
        val s = _state.value
        if (from !in s.queue.indices || to !in s.queue.indices || from == to) return
        val current = s.currentSong
        // Remove, then insert at to: moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
        val q = s.queue.toMutableList().also { it.add(to, it.removeAt(from)) }
        // currentIndex follows the current song by identityKey, falling back to 0 if there is
        // none.
        _state.update { it.copy(queue = q, currentIndex = q.indexOfFirst { song -> song.identityKey == current?.identityKey }.coerceAtLeast(0)) }
        buildPlayOrder()
        persistState(true)
    }

    fun clearQueue() {
        val cur = currentSong
        // Keeps only the current song, or empties the queue when nothing is current; the forced
        // persist then deletes the saved snapshot.
        _state.update { it.copy(queue = listOfNotNull(cur), currentIndex = 0) }
        buildPlayOrder()
        persistState(true)
    }

    fun retryCurrent() {
        consecutiveFailures = 0
        _state.update { it.copy(loadFailed = false) }
        // Reloads from the current point: the engine position if media is loaded, otherwise
        // pendingResume.
        loadCurrent(getProgressSeconds())
    }

    fun removeHistory(song: Song) {
        _history.value = _history.value.filterNot { it.identityKey == song.identityKey }
        Prefs.putObj(HISTORY_KEY, _history.value)
    }

    fun clearHistory() {
        _history.value = emptyList()
        // Deletes the key instead of saving an empty list.
        Prefs.remove(HISTORY_KEY)
    }

    /**
     * Counts are per identityKey; songs never counted read as 0.
     */
    fun playCount(song: Song): Int = playCounts[song.identityKey] ?: 0

    /** App 启动后的恢复入口；只尝试一次，受自动恢复开关控制（默认关闭）。 */
    fun resumePersistedPlaybackIfEnabled() {
        // The flag is set before the preference check, so even a call made while the setting is
        // off uses up the single attempt.
        if (didAttemptAutoResume) return
        didAttemptAutoResume = true
        if (!Prefs.bool(AUTO_RESUME_KEY, false)) return
        if (currentSong != null) loadCurrent(pendingResume)
    }

    private var didAttemptAutoResume = false

    // MARK: 睡眠定时

    fun startSleepTimer(minutes: Int) {
        // Starting a timer replaces any running one and resets the countdown.
        stopSleepTimer()
        // The deadline is wall-clock time in ms; the Long literal keeps the product in Long, so 30
        // min ends 1,800,000 ms after now.
        val endAt = System.currentTimeMillis() + minutes * 60_000L
        sleepJob = scope.launch {
            while (true) {
                val remaining = endAt - System.currentTimeMillis()
                if (remaining <= 0) break
                // Rounds up to whole seconds: 1,500 ms left shows 2 and 1 ms shows 1, so 0 appears
                // only once time is up.
                _state.update { it.copy(sleepTimerRemaining = ((remaining + 999) / 1000).toInt()) }
                delay(1000)
            }
            // At the deadline playback pauses and the countdown is cleared.
            pause()
            _state.update { it.copy(sleepTimerRemaining = 0) }
            sleepJob = null
        }
    }

    fun stopSleepTimer() {
        sleepJob?.cancel()
        sleepJob = null
        _state.update { it.copy(sleepTimerRemaining = 0) }
    }

    // MARK: 顺序/随机 序位维护

    private fun setIndex(i: Int) = _state.update { it.copy(currentIndex = i) }

    /**
     * Shuffle draws a fresh random permutation and points at the current song inside it; other
     * modes use identity order. Callers rebuild after queue or mode changes, so in shuffle each
     * rebuild gives a new order.
     */
    private fun buildPlayOrder() {
        val s = _state.value
        if (s.playMode == PlayMode.SHUFFLE) {
            playOrder = s.queue.indices.shuffled()
            // indexOf returns -1 when the index is absent, such as for an empty queue; the clamp
            // turns that into 0.
            orderPosition = playOrder.indexOf(s.currentIndex).coerceAtLeast(0)
        } else {
            playOrder = s.queue.indices.toList()
            orderPosition = s.currentIndex
        }
    }

    private fun advance() {
        val s = _state.value
        if (s.playMode == PlayMode.SHUFFLE && playOrder.isNotEmpty()) {
            // Shuffle wraps around the same permutation, so after its last entry the order plays
            // again from the first.
            orderPosition = (orderPosition + 1) % playOrder.size
            setIndex(playOrder[orderPosition])
        } else {
            // Steps to the next queue index and wraps: index 4 of 5 goes to 0; orderPosition is
            // kept equal to the index.
            val i = (s.currentIndex + 1) % s.queue.size
            setIndex(i)
            orderPosition = i
        }
    }

    private fun jumpToOrderPosition(index: Int) {
        setIndex(index)
        // In shuffle the queue index is looked up in playOrder so that later next and previous
        // continue from this song's slot.
        orderPosition = if (_state.value.playMode == PlayMode.SHUFFLE) playOrder.indexOf(index).coerceAtLeast(0) else index
        loadCurrent(null)
    }

    private fun onTrackEnded() {
        // At a natural end repeat-one replays the song, and the other modes advance and load, so
        // sequential play loops back to the first song after the last.
        if (_state.value.playMode == PlayMode.REPEAT_ONE) restartCurrent() else { advance(); loadCurrent(null) }
    }

    // After end of file nothing is loaded (keep-open=no), so the song is loaded again instead of seeking.
    private fun restartCurrent() { if (!engine.hasMedia) loadCurrent(null) else { engine.seekTo(0); engine.play() } }

    // MARK: 核心加载流程

    private fun loadCurrent(resumeAt: Double? = null, forceKugouStandard: Boolean = false) {
        // Does nothing when there is no current song.
        val song = currentSong ?: return
        // Raising the generation lets any earlier resolution or recovery that compares generations
        // discard its result.
        loadGeneration++
        val generation = loadGeneration
        // 同一首歌新一轮加载：清掉上一轮的第三方失败/已尝试记录。
        val songKey = song.identityKey
        thirdPartyExcludedHosts.remove(songKey)
        attemptedThirdPartyQualities.remove(songKey)
        attemptedQQOfficialBRs.remove(songKey)
        activeThirdPartyQuality = null
        recoveryInFlightSongKey = null
        finalizedFailureSongKey = null
        // A pending auto-skip and stall check belong to the previous load, so they are cancelled.
        failureSkipJob?.cancel()
        stallJob?.cancel()
        // kugouStandardFallbackSongKey is left set here, which keeps the forced-standard reload
        // (itself a loadCurrent call) from repeating for the same song.
        qqThirdPartyFallbackSongKey = null

        // The resume point is clamped to [0, metadata duration], so a song whose duration is 0
        // always starts at 0.
        val resume = (resumeAt ?: 0.0).coerceIn(0.0, song.duration.coerceAtLeast(0.0))
        pendingResume = resume
        // The old media is stopped before the state shows buffering, so the previous track does
        // not keep playing while the new URL resolves.
        engine.stop()
        _state.update { it.copy(playWhenReady = true, isPlaying = false, isBuffering = true, loadFailed = false, sourceLabel = null) }
        // Every load, retries included, moves the song to the top of history and forces a snapshot
        // write.
        pushHistory(song); persistState(true)

        // 离线优先：本地文件直接播
        val local = song.localPath ?: DownloadManager.localPathFor(song)
        if (local != null) {
            if (local.startsWith("content://")) {
                setupPlayer(song, local, resume, false, label = "本地"); return
            }
            if (File(local).exists()) {
                setupPlayer(song, Uri.fromFile(File(local)).toString(), resume, false, label = "本地"); return
            }
        }

        // 预加载命中：直接播缓存文件
        Preloader.take(song)?.let { pre ->
            BeansLogger.log("▶ 开始播放（已预加载）：${song.name} - ${song.artists}｜来源=${pre.label}")
            // A preloaded file is played as not third-party, so it gets official headers and no
            // third-party retry; its label is shown only when it came from an official source.
            setupPlayer(song, Uri.fromFile(pre.file).toString(), resume, isThirdParty = false,
                label = if (pre.thirdParty) null else pre.label)
            return
        }

        // Any earlier resolution is cancelled; the generation and songKey captured above are
        // handed to loadCurrentPlayback.
        loadJob?.cancel()
        loadJob = scope.launch { loadCurrentPlayback(song, forceKugouStandard, generation, songKey, resume) }
    }

    /**
     * 解析「最终播放地址」。
     * 只做网络解析，不碰 player，预加载器也复用它。
     * @param forceKugouStandard true 时把酷狗歌曲的音质压到标准（失败回退用）
     * @param announce 是否打播放日志与提示（预加载时静默）
     */
    internal suspend fun resolvePlayback(song: Song, forceKugouStandard: Boolean = false, announce: Boolean): PlaybackSource? {
        val enableUnblock = getExternalSourcesEnabled()
        // Only Kugou on the fallback path is pushed to STANDARD; every other case uses the current
        // quality setting.
        val quality = if (forceKugouStandard && song.source == SongSource.KUGOU) BeansAudioQuality.STANDARD else BeansAudioQuality.current
        val tpQuality = ThirdPartyAudioQuality.current
        if (announce) {
            BeansLogger.log("▶ 开始播放：${song.name} - ${song.artists}｜平台=${song.source.raw} 音质=${quality.level} " +
                "第三方音质=${tpQuality.raw} 自定义音源=${if (enableUnblock) "开" else "关"}")
        }
        // The branches below set tp only while url is still null, so the final checks never see
        // both set.
        var url: String? = null
        var tp: UnblockService.Resolved? = null
        var qqAttempted: List<String> = emptyList()

        when (song.source) {
            SongSource.KUGOU -> {
                // Any exception from the official API counts as no URL and falls to kugouFallback,
                // which returns null when external sources are off.
                url = runCatching { KugouMusicApi.songURL(song, quality) }.getOrNull()
                if (url == null) tp = kugouFallback(song, tpQuality, enableUnblock)
            }
            SongSource.QQ -> {
                // Songs without a qqMid skip the official call and go straight to the third-party
                // fallback, if it is enabled.
                song.qqMid?.let { mid ->
                    val result = runCatching { QQMusicApi.songURLResult(mid, song.qqMediaMid, quality) }.getOrNull()
                    url = result?.url
                    qqAttempted = result?.attemptedBRs ?: emptyList()
                }
                // 官方拿不到地址时交给自定义音源兜底。
                if (url == null && enableUnblock) tp = resolveQQThirdParty(song, tpQuality, emptySet())
                // 第三方兜底成功时提醒 QQ 登录已过期
                if (tp != null && announce) remindQQLoginExpiredIfNeeded()
            }
            SongSource.NETEASE -> {
                val (neteaseUrl, neteaseTp) = neteaseResolve(song, quality, tpQuality, enableUnblock)
                url = neteaseUrl; tp = neteaseTp
            }
            SongSource.KUWO, SongSource.MIGU -> {
                // These sources have no official path here: with external sources off they resolve
                // to null, with a toast only when announcing.
                if (enableUnblock) {
                    tp = resolveThirdParty(song, tpQuality, emptySet())
                } else if (announce) {
                    ToastCenter.show("${song.source.displayName}的歌需要会员才能播放（我的 → 会员中心）")
                }
            }
            // B 站：直接取音轨，不走第三方解析。
            SongSource.BILIBILI -> {
                val bvid = song.bvid
                if (bvid.isNullOrEmpty()) {
                    BeansLogger.log("B站视频编号无效：${song.name}", LogLevel.ERROR)
                } else {
                    val aud = runCatching { BilibiliApi.audio(bvid, song.biliCid) }
                        .onFailure { BeansLogger.log("B站播放解析失败：${it.message}", LogLevel.WARN) }
                        .getOrNull()
                    // Bilibili returns at once as an official source; a missing bvid or a failed
                    // call falls through to the null result.
                    if (aud != null) return PlaybackSource(url = aud.url, isThirdParty = false, tpQuality = null, label = "B站")
                }
            }
            else -> {}
        }

        if (tp != null) return PlaybackSource(tp.url, isThirdParty = true, tpQuality = tp.quality, label = tp.source ?: "音源")
        if (url != null) return PlaybackSource(url, isThirdParty = false, tpQuality = null, label = "官方", qqAttempted = qqAttempted)
        return null
    }

    /** 当前排队的下一首（供外部预加载；单曲循环或不足两首时返回 null）。 */
    fun peekNext(): Song? {
        val s = _state.value
        if (s.queue.size < 2 || s.playMode == PlayMode.REPEAT_ONE) return null
        val nextIdx = if (s.playMode == PlayMode.SHUFFLE && playOrder.isNotEmpty())
            // Mirrors advance without moving the pointer: shuffle reads the next order slot,
            // otherwise the next queue index with wrap-around, so 5 songs at index 4 give index 0.
            playOrder[(orderPosition + 1) % playOrder.size] else (s.currentIndex + 1) % s.queue.size
        return s.queue.getOrNull(nextIdx)
    }

    /** 预加载器用：解析地址，不碰 player。 */
    suspend fun resolveForPreload(song: Song): PlaybackSource? =
        resolvePlayback(song, announce = false)

    /** 预加载器下载时要带的请求头。 */
    fun headersFor(url: String, official: Boolean): Map<String, String> {
        // An unparsable URL gives a null URI, for which playbackHeaders returns no headers.
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        // Bilibili downloads use their own header set rather than the playback one.
        return if (BilibiliApi.isAudioHost(uri?.host)) BilibiliApi.DOWNLOAD_HEADERS
        else playbackHeaders(uri, official)
    }

    /** 网易云：官方地址（试听片段不用），官方失败交给第三方兜底。 */
    private suspend fun neteaseResolve(
        song: Song, quality: BeansAudioQuality, tpQuality: ThirdPartyAudioQuality, enableUnblock: Boolean,
    ): Pair<String?, UnblockService.Resolved?> {
        // songURLInfo is a batch lookup keyed by song id; any exception becomes null.
        var info = runCatching { NetEaseApi.songURLInfo(listOf(song.id), quality.level) }
            .getOrNull()?.get(song.id)
        // 非标准音质拿不到完整地址时，再用标准音质取一次。
        if ((info?.url == null || info.freeTrial) && quality != BeansAudioQuality.STANDARD)
            info = runCatching { NetEaseApi.songURLInfo(listOf(song.id), "standard") }
                .getOrNull()?.get(song.id)
        // A free-trial URL is never returned, even from the standard retry; it becomes null and
        // may go to the third-party resolver.
        val url = info?.takeIf { !it.freeTrial }?.url
        // With an official URL, or with external sources off, no third-party call is made.
        if (url != null || !enableUnblock) return url to null
        val tp = UnblockService.resolve(
            song.name, song.artists, song.id, SongSource.NETEASE,
            lxInfo = song.lxInfo, lxInterval = song.duration, tpQuality = tpQuality,
        )
        return url to tp
    }

    /** QQ 官方失败兜底解析；带 excludedHosts 的重试降级链也复用它。 */
    internal suspend fun resolveQQThirdParty(
        song: Song,
        quality: ThirdPartyAudioQuality,
        excludedHosts: Set<String>,
        forceRefresh: Boolean = false,
    ): UnblockService.Resolved? = UnblockService.resolve(
        song.name, song.artists, song.id, SongSource.QQ,
        qqMid = song.qqMid, qqMediaMid = song.qqMediaMid,
        tpQuality = quality, excludedHosts = excludedHosts,
        lxInfo = song.lxInfo, lxInterval = song.duration, forceRefresh = forceRefresh,
    )

    /** 酷狗兜底：① 有 hash / albumAudioId 时按酷狗来源走自定义音源；
     *  ② 否则或失败时，按歌名+歌手+时长匹配网易云同曲再用网易云来源解析。 */
    private suspend fun kugouFallback(
        song: Song, quality: ThirdPartyAudioQuality, enableUnblock: Boolean,
    ): UnblockService.Resolved? {
        if (!enableUnblock) return null
        // The hash is preferred over albumAudioId, and blank values are skipped.
        val kugouID = song.kugouHash?.takeIf { it.isNotEmpty() }
            ?: song.kugouAlbumAudioId?.takeIf { it.isNotEmpty() } ?: ""

        if (kugouID.isNotEmpty()) {
            val resolved = UnblockService.resolve(
                song.name, song.artists, 0, SongSource.KUGOU,
                kugouHash = kugouID, tpQuality = quality,
                lxInfo = song.lxInfo, lxInterval = song.duration,
            )
            if (resolved != null) return resolved
        }

        // ② 严格匹配网易云同曲再解析
        val matchedNetease = matchNetEaseSong(song.name, song.artists, song.duration) ?: return null
        return UnblockService.resolve(
            matchedNetease.name, matchedNetease.artists, matchedNetease.id, SongSource.NETEASE,
            tpQuality = quality, lxInterval = matchedNetease.duration,
        )
    }

    private fun normalizedTitle(name: String): String {
        val lowercased = name.lowercase()
        // Removes each bracketed part, ASCII or full-width, then all whitespace and punctuation:
        // "Hello (Live Version)" becomes "hello".
        val withoutVersion = lowercased.replace(Regex("[(（\\[【].*?[)）\\]】]"), "")
        val punctuationPattern = """[\s\p{Punct}，。！？、·～—…「」《》]"""
        return withoutVersion.replace(Regex(punctuationPattern), "")
    }

    private fun sameTitle(a: String, b: String): Boolean {
        val na = normalizedTitle(a); val nb = normalizedTitle(b)
        // Empty normalized titles never match; otherwise equality or containment in either
        // direction counts, so "hello" matches "helloworld".
        return na.isNotEmpty() && nb.isNotEmpty() && (na == nb || na.contains(nb) || nb.contains(na))
    }

    /** 用歌名+歌手+时长从网易云匹配同一首歌（名称等价 + 歌手命中 + 时长差 12 秒内；
     *  否则取时长最接近且差 20 秒内的同名歌）。 */
    private suspend fun matchNetEaseSong(name: String, artists: String, duration: Double): Song? {
        val keyword = listOf(name, artists).filter { it.isNotEmpty() }.joinToString(" ")
        // With neither a name nor artists there is nothing to search for.
        if (keyword.isEmpty()) return null
        val results = runCatching { NetEaseApi.search(keyword, limit = 8) }.getOrDefault(emptyList())
        if (results.isEmpty()) return null
        // Tokens split on space, '/' and '&' with empties removed, so "A & B" gives "a" and "b";
        // one token found in a candidate's artists is enough.
        val artistTokens = artists.lowercase().split(' ', '/', '&').filter { it.isNotEmpty() }
        fun ok(c: Song): Boolean {
            // Strictly under 12 s apart: 240 s against 251.9 s passes, against 252 s does not.
            val dur = kotlin.math.abs(c.duration - duration) < 12
            val cArtists = c.artists.lowercase(); val cName = c.name
            val artist = artistTokens.any { cArtists.contains(it) }
                    || cArtists.contains("周杰伦") && artists.lowercase().contains("jay chou") // 中英文写法互认
            return dur && artist && sameTitle(cName, name)
        }
        // The first strict match in result order wins; otherwise the same-titled result closest in
        // duration, accepted only if under 20 s off, so 30 s off returns null.
        return results.firstOrNull { ok(it) }
            ?: results.filter { sameTitle(it.name, name) }.minByOrNull { kotlin.math.abs(it.duration - duration) }
                ?.takeIf { kotlin.math.abs(it.duration - duration) < 20 }
    }

    /** 按歌曲来源派发到第三方解析器（排除已失败域名）。 */
    internal suspend fun resolveThirdParty(
        song: Song, quality: ThirdPartyAudioQuality, excludedHosts: Set<String>, forceRefresh: Boolean = false,
    ): UnblockService.Resolved? = when (song.source) {
        // Kugou songs with neither id resolve to null here, without the NetEase matching that
        // kugouFallback tries.
        SongSource.KUGOU -> (song.kugouHash?.takeIf { it.isNotEmpty() } ?: song.kugouAlbumAudioId?.takeIf { it.isNotEmpty() })
            ?.let { hash -> UnblockService.resolve(song.name, song.artists, 0, SongSource.KUGOU, kugouHash = hash, tpQuality = quality, excludedHosts = excludedHosts, lxInfo = song.lxInfo, lxInterval = song.duration, forceRefresh = forceRefresh) }
        SongSource.QQ -> resolveQQThirdParty(song, quality, excludedHosts, forceRefresh)
        SongSource.NETEASE -> UnblockService.resolve(song.name, song.artists, song.id, SongSource.NETEASE, tpQuality = quality, excludedHosts = excludedHosts, lxInfo = song.lxInfo, lxInterval = song.duration, forceRefresh = forceRefresh)
        SongSource.KUWO, SongSource.MIGU -> UnblockService.resolve(song.name, song.artists, 0, song.source, tpQuality = quality, excludedHosts = excludedHosts, lxInfo = song.lxInfo, lxInterval = song.duration, forceRefresh = forceRefresh)
        // Local and Bilibili songs have no third-party path.
        SongSource.LOCAL, SongSource.BILIBILI -> null
    }

    /** 配置播放器并开始播放；歌曲已切换时丢弃。 */
    internal fun setupPlayer(song: Song, url: String, resumeAt: Double, isThirdParty: Boolean, tpQuality: ThirdPartyAudioQuality? = null, label: String? = null) {
        if (currentSong?.identityKey != song.identityKey) return // 切歌后丢弃旧结果
        // This flag picks the headers the engine sends through the lazy lambda and which recovery
        // branch handlePlaybackFailure takes.
        currentIsThirdParty = isThirdParty
        currentUrlHost = runCatching { Uri.parse(url).host }.getOrNull()
        if (isThirdParty) {
            // The quality used is recorded as tried, so the downgrade chain in
            // retryThirdPartyIfNeeded won't pick it again for this song.
            val q = tpQuality ?: ThirdPartyAudioQuality.current
            activeThirdPartyQuality = q
            attemptedThirdPartyQualities.getOrPut(song.identityKey) { mutableSetOf() }.add(q.raw)
        } else {
            activeThirdPartyQuality = null
        }
        BeansLogger.log("播放器准备：${song.name}｜host=$currentUrlHost｜第三方=${if (isThirdParty) "是" else "否"}", LogLevel.DEBUG)
        // The start position is passed in ms: a resume at 83.5 s loads at 83,500 ms.
        engine.load(url, (resumeAt * 1000).toLong(), _state.value.rate,
            AudioEngine.TrackMeta(song.identityKey, song.name, song.artists, song.album, song.coverURL))
        // Cleared once handed to the engine, so resumeIfNotLoaded or togglePlayPause won't reapply
        // an old point later.
        pendingResume = 0.0
        // Third-party sources show no label; official, local and Bilibili sources show theirs.
        _state.update { it.copy(
            playWhenReady = true, loadFailed = false,
            sourceLabel = if (isThirdParty) null else label,
        ) }
    }

    // MARK: 缓冲卡顿检测与失败恢复

    private fun scheduleStallCheck() {
        // Only one stall check is pending at a time.
        stallJob?.cancel()
        val song = currentSong ?: return
        val generation = loadGeneration
        // Any newer load or a ready event cancels the check.
        stallJob = scope.launch { stallCheck(generation, song) }
    }

    /** 统一处理播放失败：第三方换源降档 → QQ 官方换 BR → QQ 转第三方 → 酷狗回退标准 → 终局。 */
    internal fun handlePlaybackFailure(song: Song, reason: String) {
        // A failure reported for a song that is no longer current is dropped.
        if (currentSong?.identityKey != song.identityKey) return
        // Each step returns true when it started a recovery or one is already running, and the
        // first such step ends this call; third-party URLs use only the downgrade chain, official
        // URLs try QQ bitrates and then QQ third-party.
        if (currentIsThirdParty && retryThirdPartyIfNeeded(excludingHost = currentUrlHost)) return
        if (!currentIsThirdParty && retryQQOfficialIfNeeded()) return
        if (!currentIsThirdParty && fallbackQQToThirdPartyIfNeeded()) return
        // Also reached for third-party URLs, so a Kugou song whose third-party chain is used up
        // still gets one forced-standard reload.
        if (retryKugouAtStandardIfNeeded()) return
        finishUnrecoverableFailure(song, reason)
    }

    private fun retryKugouAtStandardIfNeeded(): Boolean {
        val song = currentSong ?: return false
        if (song.source != SongSource.KUGOU) return false
        // Already at standard, a forced-standard reload would ask for the same level, so none is
        // tried.
        if (BeansAudioQuality.current == BeansAudioQuality.STANDARD) return false
        if (kugouStandardFallbackSongKey == song.identityKey) return false
        kugouStandardFallbackSongKey = song.identityKey
        BeansLogger.log("酷狗高音质地址无法打开，自动回退标准音质：${song.name}")
        // Reloads from the current point; loadCurrent clears the per-song retry maps but keeps
        // this key.
        loadCurrent(resumeAt = getProgressSeconds(), forceKugouStandard = true)
        return true
    }

    /** 第三方地址失效：排除失败域名，按降档链换下一个未试过的品质重新解析。 */
    internal fun retryThirdPartyIfNeeded(excludingHost: String?): Boolean {
        val song = currentSong ?: return false
        // Returning false lets the caller go on to the later steps.
        if (!getExternalSourcesEnabled()) return false
        val songKey = song.identityKey
        // A recovery already running for this song counts as handled, so repeated errors don't
        // start a second chain.
        if (recoveryInFlightSongKey == songKey) return true
        val generation = loadGeneration
        val resumeAt = getProgressSeconds()
        val currentQ = activeThirdPartyQuality ?: ThirdPartyAudioQuality.current
        val attempted = attemptedThirdPartyQualities[songKey] ?: emptySet()
        // Takes the first quality in the current quality's fallbackChain whose raw value has not
        // been tried; when all have been tried this step is used up.
        val nextQ = currentQ.fallbackChain.firstOrNull { it.raw !in attempted } ?: return false
        attemptedThirdPartyQualities.getOrPut(songKey) { mutableSetOf() }.add(nextQ.raw)
        val excluded = thirdPartyExcludedHosts.getOrPut(songKey) { mutableSetOf() }
        // Hosts are stored lowercased; the failed host joins the exclusion set before the next
        // resolution.
        if (!excludingHost.isNullOrEmpty()) excluded.add(excludingHost.lowercase())
        // More than 6 excluded hosts ends this step, so a 7th failing host returns false.
        if (excluded.size > 6) return false
        // Marked before launching so later failure reports see the chain as running; generation
        // and resumeAt captured above go to the launched retry.
        recoveryInFlightSongKey = songKey
        BeansLogger.log("第三方播放地址失效，自动降级重试：${song.name}｜音质=${nextQ.raw}｜排除=${excluded.joinToString()}")
        scope.launch { retryThirdPartyQuality(song, nextQ, excluded, songKey, generation, resumeAt) }
        return true
    }

    /** QQ 官方地址拿到了但播不了时，换下一个未试过的官方 BR 档位。 */
    internal fun retryQQOfficialIfNeeded(): Boolean {
        val song = currentSong ?: return false
        val mid = song.qqMid
        if (song.source != SongSource.QQ || mid.isNullOrEmpty()) return false
        val songKey = song.identityKey
        if (recoveryInFlightSongKey == songKey) return true

        val attempted = attemptedQQOfficialBRs.getOrPut(songKey) { mutableSetOf() }
        // Bitrate codes are tried in this fixed order, each at most once per load, since
        // loadCurrent clears the set.
        val nextBR = listOf("F000", "M800", "M500", "C400").firstOrNull { it !in attempted } ?: return false
        attempted.add(nextBR)
        recoveryInFlightSongKey = songKey
        val generation = loadGeneration
        val resumeAt = getProgressSeconds()
        BeansLogger.log("QQ 官方地址实际不可播放，继续切换官方音质：${song.name}｜BR=$nextBR", LogLevel.DEBUG)
        scope.launch { retryQQOfficialSongUrl(generation, songKey, song, resumeAt, mid, nextBR) }
        return true
    }

    /** QQ 官方档位都失败后，再把当前这首改走第三方解析链兜底（每首只尝试一次）。 */
    internal fun fallbackQQToThirdPartyIfNeeded(): Boolean {
        val song = currentSong ?: return false
        if (song.source != SongSource.QQ || song.qqMid.isNullOrEmpty()) return false
        val songKey = song.identityKey
        // One attempt per load, because loadCurrent clears this key.
        if (qqThirdPartyFallbackSongKey == songKey) return false
        if (!getExternalSourcesEnabled()) return false
        if (recoveryInFlightSongKey == songKey) return true
        qqThirdPartyFallbackSongKey = songKey
        recoveryInFlightSongKey = songKey
        val generation = loadGeneration
        val resumeAt = getProgressSeconds()
        scope.launch {
            // Resolves at the current third-party quality with no hosts excluded.
            val resolved = resolveQQThirdParty(song, ThirdPartyAudioQuality.current, emptySet())
            // The in-flight mark is cleared only while it is still this song's, and before the
            // staleness check, so a stale result can't leave it set.
            if (recoveryInFlightSongKey == songKey) recoveryInFlightSongKey = null
            // A newer load or a song change discards the result.
            if (generation != loadGeneration || currentSong?.identityKey != songKey) return@launch
            if (resolved != null) {
                remindQQLoginExpiredIfNeeded()
                setupPlayer(song, resolved.url, resumeAt, isThirdParty = true, tpQuality = resolved.quality)
            } else {
                // By now the official bitrates are used up and the fallback key is set, so this
                // call ends in finishUnrecoverableFailure.
                handlePlaybackFailure(song, "QQ 官方与第三方都无法播放")
            }
        }
        return true
    }

    /** 不可恢复的播放失败：标记失败并提示，视情况自动跳下一首或等联网后重试。 */
    internal fun finishUnrecoverableFailure(song: Song, reason: String, message: String? = null) {
        // The failed state is shown even when the guard below returns early.
        _state.update { it.copy(playWhenReady = false, isBuffering = false, loadFailed = true) }
        AudioWarmup.releaseSoon()
        // Only the first final failure per load goes further; repeats and failures for songs no
        // longer current stop here.
        if (currentSong?.identityKey != song.identityKey || finalizedFailureSongKey == song.identityKey) return
        finalizedFailureSongKey = song.identityKey

        // 无网络：优先跳已下载的歌，否则挂起等网络恢复
        if (!NetworkMonitor.isOnline()) {
            val st = _state.value
            // Scans forward from the next song with wrap-around: current 3 of 5 checks 4, 0, 1, 2.
            val downloadedAhead = (1 until st.queue.size).map { (st.currentIndex + it) % st.queue.size }
                .firstOrNull { DownloadManager.isDownloaded(st.queue[it]) }
            val autoSkip = Prefs.bool(AUTO_SKIP_KEY, true)
            when {
                downloadedAhead != null && autoSkip -> {
                    val target = st.queue[downloadedAhead]
                    BeansLogger.log("播放失败（没有网络），跳到已下载的歌：${target.name}")
                    ToastCenter.show("没有网络，先放已下载的歌")
                    // playQueueIndex resets consecutiveFailures, so offline jumps don't count
                    // toward the stop-at-3 rule.
                    playQueueIndex(downloadedAhead)
                    return
                }
                else -> {
                    // Only the latest failed song is remembered; the listener retries it only if
                    // it is still current and still failed when the network comes back.
                    retryWhenOnlineSongKey = song.identityKey
                    // Registered once; later waits only overwrite the key that this listener
                    // reads.
                    if (!onlineListenerRegistered) {
                        onlineListenerRegistered = true
                        NetworkMonitor.onOnline {
                            val waitingKey = retryWhenOnlineSongKey ?: return@onOnline
                            if (currentSong?.identityKey == waitingKey && _state.value.loadFailed) {
                                retryWhenOnlineSongKey = null
                                BeansLogger.log("网络恢复，重试刚才没放出来的歌")
                                retryCurrent()
                            }
                        }
                    }
                    BeansLogger.log("播放失败（没有网络），等联网后重试：${song.name}｜原因=$reason")
                    ToastCenter.show("没有网络，联网后会自动重试")
                    // Offline waits return before the counter below, so they never stop auto-skip.
                    return
                }
            }
        }

        // 连续失败封顶：不再自动跳，停下给提示
        consecutiveFailures += 1
        // Three failures in a row without a successful play stop auto-skip here; playback
        // starting, play, a manual next or previous, a queue jump or a retry resets the count.
        if (consecutiveFailures >= 3) {
            BeansLogger.log("连续 $consecutiveFailures 首播放失败，停止自动切歌：${song.name}｜原因=$reason")
            ToastCenter.show("连续 3 首都没放出来，已停止自动切歌，请检查网络后再试")
            return
        }

        // Auto-skip needs the preference to be on and more than one queued song.
        val autoSkip = Prefs.bool(AUTO_SKIP_KEY, true) && _state.value.queue.size > 1
        val tip = if (autoSkip) {
            // A message mentioning membership gets the membership tip; any other auto-skip case
            // gets the generic one.
            if (message?.contains("会员") == true) "这首歌需要会员才能播放（我的 → 会员中心），10 秒后自动切换到下一首"
            else "播放失败，10秒后自动切换到下一首"
        } else message ?: "播放失败，请稍后重试或切换其他歌曲"
        ToastCenter.show(tip)
        if (autoSkip) {
            BeansLogger.log("播放失败自动下一首：${song.name}｜原因=$reason")
            // The generation is captured now, so awaitAndSkipFailedSong is given the load it
            // belongs to.
            val generation = loadGeneration
            failureSkipJob?.cancel()
            // next(false) keeps the failure count and advances even in REPEAT_ONE.
            failureSkipJob = scope.launch { awaitAndSkipFailedSong(generation, song) }
        }
    }

    // MARK: 历史与计数

    private fun pushHistory(song: Song) {
        // Newest first, with the earlier entry for the same key removed and capped at 200:
        // replaying a song already in history moves it to the front without growing the list.
        val updated = (listOf(song) + _history.value.filterNot { it.identityKey == song.identityKey }).take(200)
        _history.value = updated
        Prefs.putObj(HISTORY_KEY, updated)
    }

    /** 播放真正开始才计一次，且每首歌只计一次（自动加载重试不刷榜）。 */
    private fun countPlayIfNeeded() {
        val song = currentSong ?: return
        if (lastCountedSongKey == song.identityKey) return
        lastCountedSongKey = song.identityKey
        // Writes a read-only copy of the whole map after each count.
        playCounts[song.identityKey] = (playCounts[song.identityKey] ?: 0) + 1
        Prefs.putObj(COUNTS_KEY, playCounts.toMap())
    }

    // MARK: 持久化（队列+播放点节流保存）

    @Serializable
    private data class PersistedState(val queue: List<Song>, val currentIndex: Int, val progress: Double, val duration: Double, val savedAt: Long)

    fun tick() {
        /**
         * Writes only when more than 3 s have passed since the last write: calls made every second
         * write about every 4 s.
         */
        if (System.currentTimeMillis() - lastPersistAt > 3000) persistState()
    }

    private fun persistState(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Unforced calls within 2 s of the last write are dropped.
        if (!force && now - lastPersistAt < 2000) return
        lastPersistAt = now
        val s = _state.value
        if (s.queue.isEmpty()) { Prefs.remove(STATE_KEY); return }
        // Saves at most 500 songs, starting up to 250 before the current one, with the index
        // stored relative to that window: current 1000 of 2000 saves 750..1249 with index 250.
        val start = (s.currentIndex - 250).coerceAtLeast(0)
        val end = minOf(s.queue.size, start + 500)
        Prefs.putObj(STATE_KEY,
            PersistedState(s.queue.subList(start, end), s.currentIndex - start, progressSecondsSafe(), durationSecondsSafe(), now))
    }

    /**
     * An exception while reading the engine saves 0 instead of aborting the write.
     */
    private fun progressSecondsSafe() = runCatching { getProgressSeconds() }.getOrDefault(0.0)
    private fun durationSecondsSafe() = runCatching { getDurationSeconds() }.getOrDefault(0.0)

    private fun restorePersistedState() {
        // With nothing saved, the default state is kept.
        val saved = Prefs.obj<PersistedState>(STATE_KEY) ?: return
        if (saved.queue.isEmpty()) return
        // The saved index is clamped into the saved queue's range.
        val idx = saved.currentIndex.coerceIn(0, saved.queue.lastIndex)
        _state.update { it.copy(queue = saved.queue, currentIndex = idx, playWhenReady = false) }
        // 不自动播放：只恢复队列和进度，用户按播放才加载。
        pendingResume = saved.progress
        // The order is built from the restored index, so next and previous work before anything is
        // loaded.
        buildPlayOrder()
    }

    init {
        // 恢复持久化的播放模式
        PlayMode.fromRaw(Prefs.string(PLAY_MODE_KEY))?.let { mode -> _state.update { it.copy(playMode = mode) } }
        // Runs after the mode is restored, so buildPlayOrder shuffles when the saved mode was
        // shuffle.
        restorePersistedState()
    }
}
