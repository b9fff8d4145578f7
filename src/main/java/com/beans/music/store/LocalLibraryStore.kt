/*
 * Keeps an in-memory, persisted library of playlists, with two fixed special lists followed by
 * user lists, and mirrors each local change as a list_* JSON action. Local mutations go through
 * update, which normalizes the list, publishes it on the StateFlow and saves it to Prefs under one
 * lock; the caller then emits an action to the optional listener. Remote actions travel the other
 * way through applyRemoteAction and overwriteFromRemote, which change the same state through
 * update but emit nothing. listData writes the library in the same shape overwriteFromRemote
 * reads, so a full snapshot round-trips.
 */
package com.beans.music.store

import com.beans.music.core.Prefs
import com.beans.music.model.Song
import com.beans.music.sync.LxMusicInfo
import com.beans.music.sync.str
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * 本地歌单库：试听列表、我的收藏与用户歌单。
 * 线程安全，写入时持久化并广播 list_* 变更。
 */
object LocalLibraryStore {
    /**
     * These two ids are the lists that normalize keeps first and second; deletePlaylist and
     * renamePlaylist ignore them.
     */
    const val DEFAULT_ID = "default"
    const val LOVE_ID = "love"

    /**
     * Prefs key holding the whole library as one JSON-encoded list of LocalPlaylist.
     */
    private const val KEY = "beans.localLibrary.playlists"
    const val DEFAULT_NAME = "试听列表"
    const val LOVE_NAME = "我的收藏"

    /**
     * Loaded from Prefs the first time the object is used; because load goes through normalize,
     * the value starts with the default and love lists, so later code can use first or getValue on
     * those ids without a missing-element case.
     */
    private val _playlists = MutableStateFlow(load())
    val playlists: StateFlow<List<LocalPlaylist>> = _playlists.asStateFlow()

    /** 变更回调：接收每次本地变更对应的 list_* 动作；为 null 时不广播。 */
    @Volatile private var actionListener: ((JsonObject) -> Unit)? = null
    /**
     * Passing null stops broadcasting; emit reads the field once, so swapping the listener during
     * a call does not split one action between two listeners.
     */
    fun setActionListener(l: ((JsonObject) -> Unit)?) { actionListener = l }

    /**
     * Stored as a free string; addSongs treats only "top" as top and anything else as bottom,
     * while remoteAdd treats only "bottom" as bottom and anything else as top.
     */
    var addMusicLocationType: String
        get() = Prefs.string("beans.list.addMusicLocationType") ?: "top"
        set(value) { Prefs.putString("beans.list.addMusicLocationType", value) }

    private fun load(): List<LocalPlaylist> {
        val raw = Prefs.string(KEY)
        // A missing key and JSON that fails to decode both yield null, which becomes an empty
        // list, so the store then starts with two empty special lists.
        val decoded = raw?.let { runCatching { Prefs.json.decodeFromString<List<LocalPlaylist>>(it) }.getOrNull() }
        return normalize(decoded.orEmpty())
    }

    /**
     * Rebuilds the list as default, love, then every entry isSpecial rejects, in its existing
     * order; missing special lists are created empty, and their names are reset to the constants
     * even if stored or remote data renamed them.
     */
    private fun normalize(items: List<LocalPlaylist>): List<LocalPlaylist> {
        val default = items.firstOrNull { it.id == DEFAULT_ID } ?: LocalPlaylist(DEFAULT_ID, DEFAULT_NAME)
        val love = items.firstOrNull { it.id == LOVE_ID } ?: LocalPlaylist(LOVE_ID, LOVE_NAME)
        val user = items.filterNot { it.isSpecial }
        // Because specials are dropped from the user part and re-added here, a block that reorders
        // them still ends with them at the front.
        return listOf(default.copy(name = DEFAULT_NAME), love.copy(name = LOVE_NAME)) + user
    }

    /**
     * The single write path: the block sees the current value and runs under the object's monitor,
     * which is reentrant, so movePlaylist can call this while already holding the lock. Each call
     * saves, even when the block returns an unchanged list.
     */
    private fun update(block: (List<LocalPlaylist>) -> List<LocalPlaylist>) = synchronized(this) {
        val next = normalize(block(_playlists.value))
        _playlists.value = next
        // Saved after publishing, so collectors see the new value before the write to Prefs.
        Prefs.putString(KEY, Prefs.json.encodeToString(next))
    }

    // ── 广播变更 ──
    private fun emit(action: String, data: JsonElement?) {
        val l = actionListener ?: return
        l(buildJsonObject { put("action", action); if (data != null) put("data", data) })
    }

    /**
     * Each song becomes its LxMusicInfo JSON form, in list order.
     */
    private fun songsJson(songs: List<Song>): JsonArray = JsonArray(songs.map { LxMusicInfo.toJson(it) })

    /**
     * Computed from the current snapshot on every read, so a returned list does not follow later
     * updates.
     */
    val userLists: List<LocalPlaylist>
        get() = _playlists.value.filterNot { it.isSpecial }

    /**
     * Returns the new list, which has nameFirst set so listData writes name before id.
     */
    fun createPlaylist(name: String): LocalPlaylist {
        var id = "userlist_${System.currentTimeMillis()}"
        while (_playlists.value.any { it.id == id }) {
            // Same-millisecond collisions get four random characters appended, retrying until the
            // id is unused.
            id = "userlist_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(4)}"
        }
        val playlist = LocalPlaylist(id = id, name = name, nameFirst = true)
        val position = userLists.size // 新歌单追加在用户歌单末尾
        update { it + playlist }
        emit("list_create", buildJsonObject {
            put("position", position)
            put("listInfos", buildJsonArray { add(listInfoJson(playlist)) })
        })
        return playlist
    }

    /** 歌单信息 JSON（含 locationUpdateTime）。 */
    private fun listInfoJson(p: LocalPlaylist): JsonObject = buildJsonObject {
        put("id", p.id); put("name", p.name)
        p.source?.let { put("source", it) }; p.sourceListId?.let { put("sourceListId", it) }
        // Written even when null, so receivers always find the key.
        put("locationUpdateTime", p.locationUpdateTime)
    }

    fun deletePlaylist(id: String) {
        // Special lists are never deleted; for any other id the removal is saved and broadcast
        // whether or not such a list existed.
        if (id == DEFAULT_ID || id == LOVE_ID) return
        update { it.filterNot { p -> p.id == id } }
        emit("list_remove", buildJsonArray { add(JsonPrimitive(id)) })
    }

    fun renamePlaylist(id: String, name: String) {
        if (id == DEFAULT_ID || id == LOVE_ID) return
        // Set inside the update block, which runs before update returns, so it stays null when no
        // list had this id, and then nothing is broadcast.
        var changed: LocalPlaylist? = null
        update { list ->
            list.map { if (it.id == id) it.copy(name = name).also { c -> changed = c } else it }
        }
        changed?.let { emit("list_update", buildJsonArray { add(listInfoJson(it)) }) } // 推完整歌单信息
    }

    /**
     * Moves a user list by offset within the user lists only: with users [A, B, C], moving C by -1
     * gives index 2 and target 1, so the order becomes [A, C, B] and position 1 is broadcast.
     */
    fun movePlaylist(id: String, offset: Int) {
        // Read and written under the lock update() takes, so no edit from another thread falls
        // between the two.
        val position = synchronized(this) {
            val users = userLists.toMutableList()
            val index = users.indexOfFirst { it.id == id }
            val target = index + offset
            // synchronized is inline, so this return leaves movePlaylist itself; an unknown id or
            // an out-of-range target changes nothing and emits nothing.
            if (index < 0 || target !in users.indices) return
            val now = System.currentTimeMillis() // 被移动的歌单记录 locationUpdateTime=now
            val item = users.removeAt(index).copy(locationUpdateTime = now)
            users.add(target, item)
            // Rebuilt from the specials plus the reordered copy; normalize keeps the specials in
            // front.
            update { list -> list.filter { it.isSpecial } + users }
            target
        }
        emit("list_update_position", buildJsonObject {
            put("position", position); put("ids", buildJsonArray { add(JsonPrimitive(id)) })
        })
    }

    /**
     * Returns how many songs were actually added; an unknown list id returns 0 without saving or
     * broadcasting.
     */
    fun addSongs(songs: List<Song>, id: String): Int {
        val current = _playlists.value.firstOrNull { it.id == id } ?: return 0
        val existing = current.songs.map { LxMusicInfo.lxId(it) }.toMutableSet()
        // existing.add returns false for ids already present, which drops songs already in the
        // list as well as repeats within the batch: if the list holds a and the input is [a, b,
        // b], only one b is added.
        val added = songs.map { LxMusicInfo.ensure(it) }.filter { existing.add(LxMusicInfo.lxId(it)) }
        if (added.isEmpty()) return 0
        // Read once, so the stored order and the broadcast addMusicLocationType agree.
        val atTop = addMusicLocationType == "top"
        update { list ->
            list.map { p ->
                if (p.id != id) p else p.copy(songs = if (atTop) added + p.songs else p.songs + added)
            }
        }
        emit("list_music_add", buildJsonObject {
            put("id", id); put("musicInfos", songsJson(added))
            put("addMusicLocationType", if (atTop) "top" else "bottom")
        })
        // Only newly added songs are passed on, so adding a song that is already in love sends
        // nothing.
        if (id == LOVE_ID) QQLikeSync.onLocalChange(added, true) // 收藏变更同步给 QQ 喜欢
        return added.size
    }

    fun addSong(song: Song, id: String): Int = addSongs(listOf(song), id)

    /**
     * Searches every list, special ones included, comparing songs by lxId.
     */
    fun containsSong(song: Song?): Boolean {
        song ?: return false
        val id = LxMusicInfo.lxId(song)
        return _playlists.value.any { p -> p.songs.any { LxMusicInfo.lxId(it) == id } }
    }

    fun isInLove(song: Song?): Boolean {
        song ?: return false
        val id = LxMusicInfo.lxId(song)
        // first cannot fail here, because normalize keeps the love list in the library.
        return _playlists.value.first { it.id == LOVE_ID }.songs.any { LxMusicInfo.lxId(it) == id }
    }

    /**
     * The returned message depends on whether addSong added anything.
     */
    fun addToDefaultFavorites(song: Song): String =
        if (addSong(song, LOVE_ID) > 0) "已加入「我的收藏」" else "已在「我的收藏」中"

    /** 导入远程歌单为本地歌单：id 由 source+sourceListId 派生，同一歌单再次导入时覆盖其歌曲而非新建。
     * lxSource 为 true 时新歌单记录 source/sourceListId。 */
    fun importRemotePlaylist(
        source: String,
        sourceListId: String,
        name: String,
        songs: List<Song>,
        lxSource: Boolean = true,
    ): Pair<LocalPlaylist, Boolean> {
        // The id is the source plus the lowercase hex MD5 of "source__sourceListId", so the same
        // remote list maps to the same local id on every import.
        val id = source + "_" + MessageDigest.getInstance("MD5")
            .digest("${source}__$sourceListId".toByteArray()).joinToString("") { "%02x".format(it) }
        // Songs are normalized and deduplicated by lxId, keeping the first occurrence.
        val importedSongs = songs.map { LxMusicInfo.ensure(it) }.distinctBy { LxMusicInfo.lxId(it) }
        val existing = _playlists.value.firstOrNull { it.id == id }
        val isNew = existing == null
        // An existing list keeps its own name and source fields; name and the lxSource choice only
        // take effect when the list is created.
        val template = existing ?: if (lxSource) {
            LocalPlaylist(id = id, name = name, source = source, sourceListId = sourceListId, nameFirst = true)
        } else {
            LocalPlaylist(id = id, name = name, nameFirst = true) // 不记录来源
        }
        // list_create carries only list info, and the list_music_overwrite sent below delivers the
        // songs in both the new and the existing case.
        if (isNew) {
            val position = userLists.size
            update { it + template.copy(songs = importedSongs) }
            emit("list_create", buildJsonObject {
                put("position", position)
                put("listInfos", buildJsonArray { add(listInfoJson(template)) })
            })
        } else {
            update { list -> list.map { if (it.id == id) it.copy(songs = importedSongs) else it } }
        }
        // 以整表覆盖的方式广播歌曲
        emit("list_music_overwrite", buildJsonObject {
            put("listId", id); put("musicInfos", songsJson(importedSongs))
        })
        // Read back after update, so the returned value is the normalized stored list.
        val finalList = _playlists.value.first { it.id == id }
        return finalList to isNew
    }

    /**
     * Matches by display name and takes the first list with that name, special lists included; if
     * none matches, a new user list is created. The songs then go through addSongs, with its
     * deduplication and broadcast.
     */
    fun syncSongs(songs: List<Song>, intoPlaylistNamed: String = "三平台喜欢"): Int {
        val target = _playlists.value.firstOrNull { it.name == intoPlaylistNamed }
            ?: createPlaylist(intoPlaylistNamed)
        return addSongs(songs, target.id)
    }

    fun removeSong(playlistId: String, song: Song) = removeSongs(playlistId, listOf(LxMusicInfo.lxId(song)))

    fun removeSongsFrom(playlistId: String, songs: List<Song>) =
        removeSongs(playlistId, songs.map { LxMusicInfo.lxId(it) }.distinct())

    /**
     * Removes by lxId and broadcasts list_music_remove only if at least one song was actually
     * removed; the broadcast carries all requested ids, not just those found.
     */
    private fun removeSongs(playlistId: String, lxIds: List<String>) {
        val set = lxIds.toSet()
        var changed = false
        // Filled inside the update block, which runs synchronously, so it is complete when the
        // love-list sync below reads it.
        val affected = mutableListOf<Song>() // 被移除的曲目
        update { list ->
            list.map { p ->
                if (p.id != playlistId) p
                else p.copy(songs = p.songs.filterNot { s ->
                    val hit = LxMusicInfo.lxId(s) in set
                    if (hit) { changed = true; affected.add(s) }
                    hit
                })
            }
        }
        if (playlistId == LOVE_ID) QQLikeSync.onLocalChange(affected, false) // 从收藏移除时同步取消 QQ 喜欢
        if (changed) emit("list_music_remove", buildJsonObject {
            put("listId", playlistId); put("ids", JsonArray(lxIds.map { JsonPrimitive(it) }))
        })
    }

    /** 在歌单中把 old 替换为 replacement，保持原位置；若替换曲已在歌单中则一并移除旧条目。 */
    fun replaceSong(playlistId: String, old: Song, replacement: Song): Boolean {
        val oldId = LxMusicInfo.lxId(old)
        val fresh = LxMusicInfo.ensure(replacement)
        val newId = LxMusicInfo.lxId(fresh)
        // Replacing a song with one of the same lxId changes nothing and returns false.
        if (oldId == newId) return false
        val target = _playlists.value.firstOrNull { it.id == playlistId } ?: return false
        var oldIdx = target.songs.indexOfFirst { LxMusicInfo.lxId(it) == oldId }
        if (oldIdx < 0) return false
        val dupIdx = target.songs.indexOfFirst { LxMusicInfo.lxId(it) == newId }
        val removeIds = if (dupIdx >= 0) listOf(oldId, newId) else listOf(oldId)
        // A duplicate before old shifts old one step left once both are removed. For [A, N, O, B]
        // with old O and replacement N, oldIdx drops from 2 to 1, both entries go, and N is
        // inserted at 1, giving [A, N, B]. For [O, A, N] the duplicate is after old, so the result
        // is [N, A].
        if (dupIdx in 0 until oldIdx) oldIdx--
        val position = oldIdx
        update { list -> list.map { p ->
            if (p.id != playlistId) p else {
                val rest = p.songs.filterNot { LxMusicInfo.lxId(it) in removeIds }.toMutableList()
                // coerceIn keeps the insert index within the shortened list.
                rest.add(position.coerceIn(0, rest.size), fresh)
                p.copy(songs = rest)
            }
        } }
        // These three actions replay the local change on a receiver: remove the old ids, append
        // the new song at the bottom, then move it to position.
        emit("list_music_remove", buildJsonObject {
            put("listId", playlistId); put("ids", JsonArray(removeIds.map { JsonPrimitive(it) }))
        })
        emit("list_music_add", buildJsonObject {
            put("id", playlistId); put("musicInfos", songsJson(listOf(fresh)))
            put("addMusicLocationType", "bottom")
        })
        emit("list_music_update_position", buildJsonObject {
            put("listId", playlistId); put("position", position)
            put("ids", JsonArray(listOf(JsonPrimitive(newId))))
        })
        return true
    }

    /**
     * Counts the lists where replaceSong returned true, working from the snapshot taken before the
     * first replacement.
     */
    fun replaceSongEverywhere(old: Song, replacement: Song): Int {
        val key = LxMusicInfo.lxId(old)
        return _playlists.value.filter { p -> p.songs.any { LxMusicInfo.lxId(it) == key } }
            .count { replaceSong(it.id, old, replacement) }
    }

    /**
     * Returns the number of lists that held the song when the call began; each one goes through
     * removeSongs, which also syncs when the love list is among them.
     */
    fun removeSongFromAllPlaylists(song: Song): Int {
        val key = LxMusicInfo.lxId(song)
        var count = 0
        _playlists.value.filter { p -> p.songs.any { LxMusicInfo.lxId(it) == key } }.forEach {
            removeSongs(it.id, listOf(key))
            count++
        }
        return count
    }

    // ── 远端写回：按 action 应用到本地库，不再广播 ──

    /** list_music_add 远端写回（按 addMusicLocationType 插入并去重）。 */
    private fun remoteAdd(listId: String, songs: List<Song>, addType: String) = update { list ->
        list.map { p ->
            if (p.id != listId) return@map p
            // Deduplicates against the list and within the batch, as addSongs does; incoming songs
            // are stored as decoded, without LxMusicInfo.ensure.
            val set = p.songs.map { LxMusicInfo.lxId(it) }.toMutableSet()
            val added = songs.filter { set.add(LxMusicInfo.lxId(it)) }
            p.copy(songs = if (addType == "bottom") p.songs + added else added + p.songs)
        }
    }

    /** 按 action 应用远端变更；未知 action 抛异常。 */
    fun applyRemoteAction(action: JsonObject) {
        // Each branch returns quietly when its data has the wrong shape or lacks a required id;
        // only an unrecognized action name throws.
        val type = str(action, "action")
        val data = action["data"]
        when (type) {
            "list_music_add" -> {
                val d = data as? JsonObject ?: return
                val listId = str(d, "id") ?: return
                remoteAdd(listId, songsFrom(d["musicInfos"]), str(d, "addMusicLocationType") ?: "top")
            }
            "list_music_remove" -> {
                val d = data as? JsonObject ?: return
                val listId = str(d, "listId") ?: return
                val ids = (d["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet() ?: return
                update { list -> list.map { p ->
                    if (p.id != listId) p else p.copy(songs = p.songs.filterNot { LxMusicInfo.lxId(it) in ids })
                } }
            }
            "list_music_move" -> { // 跨列表移动 = 移除 + 添加
                val d = data as? JsonObject ?: return
                // The decoded songs' lxIds decide what leaves fromId, and the same songs are then
                // added to toId.
                val songs = songsFrom(d["musicInfos"])
                val ids = songs.map { LxMusicInfo.lxId(it) }.toSet()
                val from = str(d, "fromId") ?: return
                update { list -> list.map { p ->
                    if (p.id != from) p else p.copy(songs = p.songs.filterNot { LxMusicInfo.lxId(it) in ids })
                } }
                remoteAdd(str(d, "toId") ?: return, songs, str(d, "addMusicLocationType") ?: "top")
            }
            "list_music_update" -> { // 合并 musicInfo 元数据
                // Data is an array of objects pairing a list id with a musicInfo whose id is a
                // song lxId; each song in a matched list is merged with the first musicInfo whose
                // id equals its lxId.
                val infos = (data as? JsonArray)?.mapNotNull { it as? JsonObject } ?: return
                update { list -> list.map { p ->
                    val matches = infos.filter { str(it, "id") == p.id }
                    if (matches.isEmpty()) p else p.copy(songs = p.songs.map { s ->
                        val lxId = LxMusicInfo.lxId(s)
                        matches.mapNotNull { it["musicInfo"] as? JsonObject }.firstOrNull { str(it, "id") == lxId }
                            ?.let { mergeMusicInfo(s, it) } ?: s
                    })
                } }
            }
            "list_music_update_position" -> {
                val d = data as? JsonObject ?: return
                val listId = str(d, "listId") ?: return
                val pos = (d["position"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0
                val ids = (d["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: return
                update { list -> list.map { p ->
                    if (p.id != listId) p else {
                        // Moved songs follow the order of ids, and unknown ids are skipped: [a, b,
                        // c, d] with ids [d] and position 1 becomes [a, d, b, c], and a missing
                        // position counts as 0.
                        val moved = ids.mapNotNull { id -> p.songs.firstOrNull { LxMusicInfo.lxId(it) == id } }
                        val rest = p.songs.filterNot { LxMusicInfo.lxId(it) in ids }.toMutableList()
                        rest.addAll(pos.coerceIn(0, rest.size), moved)
                        p.copy(songs = rest)
                    }
                } }
            }
            "list_music_overwrite" -> {
                val d = data as? JsonObject ?: return
                val listId = str(d, "listId") ?: return
                val songs = songsFrom(d["musicInfos"])
                // Replaces the list's songs wholesale, without deduplication; an unknown listId
                // changes nothing but is still saved.
                update { list -> list.map { if (it.id == listId) it.copy(songs = songs) else it } }
            }
            "list_music_clear" -> {
                // Data is an array of list ids, and special lists can be cleared too.
                val ids = (data as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet() ?: return
                update { list -> list.map { if (it.id in ids) it.copy(songs = emptyList()) else it } }
            }
            "list_create" -> {
                val d = data as? JsonObject ?: return
                // A missing position gives -1, which, like any index outside the current user
                // lists, appends at the end.
                val pos = (d["position"] as? JsonPrimitive)?.longOrNull?.toInt() ?: -1
                update { list ->
                    val users = list.filterNot { it.isSpecial }.toMutableList()
                    (d["listInfos"] as? JsonArray)?.forEach { e ->
                        val o = e as? JsonObject ?: return@forEach
                        val lid = str(o, "id") ?: return@forEach
                        // Ids that already exist are skipped, including ones added earlier in the
                        // same batch.
                        if (list.any { it.id == lid } || users.any { it.id == lid }) return@forEach // 已存在则跳过
                        // New lists start with no songs; their songs arrive through later actions.
                        val created = infoFrom(o, null).copy(nameFirst = true)
                        if (pos in 0 until users.size) users.add(pos, created) else users.add(created)
                    }
                    list.filter { it.isSpecial } + users
                }
            }
            "list_remove" -> {
                val ids = (data as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet() ?: return
                // Special lists are never removed by a remote action.
                update { list -> list.filterNot { !it.isSpecial && it.id in ids } }
            }
            "list_update" -> {
                val infos = (data as? JsonArray)?.mapNotNull { it as? JsonObject } ?: return
                update { list -> list.map { p ->
                    val d = infos.firstOrNull { str(it, "id") == p.id } ?: return@map p
                    // Name, source, sourceListId and locationUpdateTime come from the incoming
                    // info, while songs and nameFirst come from the current list through infoFrom.
                    if (p.isSpecial) p else infoFrom(d, p).copy(createdAt = p.createdAt) // 特殊歌单不改；保留 createdAt
                } }
            }
            "list_update_position" -> {
                val d = data as? JsonObject ?: return
                val pos = (d["position"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0
                val ids = (d["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: return
                val now = System.currentTimeMillis()
                update { list ->
                    val users = list.filterNot { it.isSpecial }.toMutableList()
                    // Only user lists can move, and each moved list is stamped with the local time
                    // the action is applied, not a time taken from the data.
                    val moved = ids.mapNotNull { id -> users.firstOrNull { it.id == id }?.copy(locationUpdateTime = now) }
                    val rest = users.filterNot { it.id in ids }.toMutableList()
                    rest.addAll(pos.coerceIn(0, rest.size), moved)
                    list.filter { it.isSpecial } + rest
                }
            }
            "list_data_overwrite" ->
                (data as? JsonObject)?.let { overwriteFromRemote(it) }
            else -> throw IllegalArgumentException("unknown list sync action")
        }
    }

    /** 只合并 name/singer/source/interval/meta 字段，其余保持原曲信息。 */
    private fun mergeMusicInfo(old: Song, info: JsonObject): Song? {
        // All other fields of the old song's JSON are kept, and the merged object goes back
        // through LxMusicInfo.toSong.
        val base = LxMusicInfo.toJson(old).toMutableMap()
        for (k in listOf("name", "singer", "source", "interval", "meta")) info[k]?.let { base[k] = it }
        return LxMusicInfo.toSong(JsonObject(base))
    }

    /**
     * Builds the full snapshot that overwriteFromRemote accepts: special lists as plain song
     * arrays and user lists as objects that carry their songs under list.
     */
    fun listData(): JsonObject {
        val all = _playlists.value
        return buildJsonObject {
            put("defaultList", songsJson(all.first { it.id == DEFAULT_ID }.songs))
            put("loveList", songsJson(all.first { it.id == LOVE_ID }.songs))
            put("userList", JsonArray(all.filterNot { it.isSpecial }.map { p ->
                buildJsonObject {
                    // nameFirst sets the key order, so a list decoded from remote data is written
                    // back with the same order it arrived in.
                    if (p.nameFirst) { put("name", p.name); put("id", p.id) } // 保持原始键序
                    else { put("id", p.id); put("name", p.name) }
                    p.source?.let { put("source", it) }; p.sourceListId?.let { put("sourceListId", it) }
                    put("locationUpdateTime", p.locationUpdateTime)
                    put("list", songsJson(p.songs))
                }
            }))
        }
    }

    /**
     * True when any list has songs, or when at least one user list exists, even an empty one.
     */
    fun hasAnyData(): Boolean = _playlists.value.any { it.songs.isNotEmpty() } || userLists.isNotEmpty()

    // ── list_data_overwrite：整批替换 ──

    private fun str(o: JsonObject, key: String): String? = o.str(key)

    /**
     * Non-object entries and entries that LxMusicInfo.toSong rejects are dropped; a missing or
     * non-array element gives an empty list.
     */
    private fun songsFrom(e: JsonElement?): List<Song> = (e as? JsonArray)
        ?.mapNotNull { (it as? JsonObject)?.let(LxMusicInfo::toSong) }.orEmpty()

    /** JSON 中 name 键是否在 id 键之前。 */
    private fun nameBeforeId(o: JsonObject): Boolean {
        // Uses the order in which the object yields its keys; false when either key is missing.
        val keys = o.keys.toList()
        val n = keys.indexOf("name"); val i = keys.indexOf("id")
        return n >= 0 && i >= 0 && n < i
    }

    /**
     * Builds a LocalPlaylist from a list-info object. Songs, createdAt and nameFirst come from old
     * when it is given; otherwise the list has no songs, the current time and the key order of o.
     * A missing id falls back to a timestamp-based userlist_ id, and a missing name to a fixed
     * placeholder.
     */
    private fun infoFrom(o: JsonObject, old: LocalPlaylist?) = LocalPlaylist(
        id = str(o, "id") ?: "userlist_${System.currentTimeMillis()}",
        name = str(o, "name") ?: "未命名歌单",
        songs = old?.songs ?: emptyList(),
        createdAt = old?.createdAt ?: System.currentTimeMillis(),
        source = str(o, "source"),
        sourceListId = str(o, "sourceListId"),
        locationUpdateTime = (o["locationUpdateTime"] as? JsonPrimitive)?.longOrNull,
        nameFirst = old?.nameFirst ?: nameBeforeId(o),
    )

    /**
     * Replaces the whole library from a listData-shaped object without broadcasting. The two
     * special lists keep their metadata and take new songs, and the user lists become exactly
     * those in data, in that order, so a local user list absent from data is dropped.
     */
    fun overwriteFromRemote(data: JsonObject) {
        val old = _playlists.value.associateBy { it.id }
        // getValue cannot fail, because the stored value always contains both special ids.
        val defaultList = old.getValue(DEFAULT_ID).copy(songs = songsFrom(data["defaultList"]))
        val loveList = old.getValue(LOVE_ID).copy(songs = songsFrom(data["loveList"]))
        val userList = (data["userList"] as? JsonArray)
            ?.mapNotNull { e ->
                val o = e as? JsonObject ?: return@mapNotNull null
                // A matching local list passes on its createdAt, but nameFirst is then taken from
                // the incoming key order rather than from the old list.
                val prev = str(o, "id")?.let { old[it] }
                infoFrom(o, prev).copy(
                    songs = songsFrom(o["list"]),
                    nameFirst = nameBeforeId(o),
                )
            }
            .orEmpty()
        // update runs normalize, which restores the special lists' names and their place at the
        // front.
        update { listOf(defaultList, loveList) + userList }
    }
}
