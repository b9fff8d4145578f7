/*
 * Fetches one page of a song's comments by posting a form, putting hot comments (first page only)
 * ahead of the latest ones. Duplicates and empty bodies are dropped and the rest become
 * SongComment entries. It returns a CommentPage whose hot list stays empty, with hot entries
 * flagged through isHot instead.
 */
package com.beans.music.api

import com.beans.music.model.CommentPage
import com.beans.music.model.SongComment

/**
 * 按页拉取一首歌评论。
 * 按 songID 取一页评论。pagenum 从 0 起，pagesize 限制在 1..25。
 */
suspend fun comments(limit: Int, songID: Long, pagenum: Int): CommentPage {
    // Out-of-range limits are clamped, e.g. 40 becomes 25 and 0 becomes 1.
    val pageSize = limit.coerceIn(1, 25)

    val json = QQMusicApi.postForm(
        "https://c.y.qq.com/base/fcgi-bin/fcg_global_comment_h5.fcg?format=json&cid=205360772&reqtype=2",
        linkedMapOf(
            "biztype" to 1,
            "topid" to songID,
            "LoginUin" to 0,
            "cmd" to 8,
            "pagenum" to maxOf(pagenum, 0),
            "pagesize" to pageSize,
        ),
    )

    // 热评只放在首页，并按 rootcommentid+commentid 去重
    val rawHot = if (pagenum == 0) {
        json.optJSONObject("hot_comment")?.let { QQMusicApi.list(it, "commentlist") } ?: emptyList()
    } else {
        emptyList()
    }
    val rawLatest = json.optJSONObject("comment")?.let { QQMusicApi.list(it, "commentlist") } ?: emptyList()

    // A missing comment object or total gives 0, which later switches hasMore to its fallback.
    val total = (json.optJSONObject("comment")?.let { QQMusicApi.n(it, "commenttotal") } ?: 0L).toInt()

    val seen = HashSet<String>()
    // The index counts over the combined list, so i < rawHot.size marks hot entries. A latest
    // entry repeating a hot one is skipped, keeping the hot copy.
    val comments = rawHot.plus(rawLatest).mapIndexedNotNull { i, raw ->
        val rootId = QQMusicApi.s(raw, "rootcommentid") ?: ""
        val commentId = QQMusicApi.s(raw, "commentid") ?: ""
        val dedupeKey = "${rootId}_$commentId"
        if (!seen.add(dedupeKey)) return@mapIndexedNotNull null
        val rootContent = QQMusicApi.s(raw, "rootcommentcontent") ?: ""
        // Body comes from rootcommentcontent, and literal backslash-n sequences become real
        // newlines.
        val content = QQMusicApi.decodeCommentEmoji(rootContent)
            .replace("\\n", "\n")
        if (content.isEmpty()) return@mapIndexedNotNull null
        // An empty nick falls back to rootcommentnick, then one leading @ is removed.
        val nick = (QQMusicApi.s(raw, "nick") ?: "").ifEmpty {
            QQMusicApi.s(raw, "rootcommentnick") ?: ""
        }.removePrefix("@")
        // The time field is read as seconds and scaled to milliseconds. A missing or non-positive
        // value uses the current time.
        SongComment(
            id = dedupeKey.hashCode().toLong(),
            content = content,
            nickname = nick,
            avatarURL = (QQMusicApi.s(raw, "avatarurl") ?: "").ifEmpty { null },
            timeMillis = ((raw.opt("time") as? Number)?.toDouble()?.takeIf { it > 0 }?.let { (it * 1000).toLong() })
                ?: System.currentTimeMillis(),
            likedCount = (QQMusicApi.n(raw, "praisenum") ?: 0L).toInt(),
            isHot = i < rawHot.size,
        )
    }

    // comment.commenttotal 是总数；> 0 时用它算更多，否则回退到本页非空
    val hasMore = if (total > 0) (maxOf(pagenum, 0) + 1) * pageSize < total else rawLatest.isNotEmpty()

    // With pagenum 1, pageSize 25 and total 60, hasMore is true because 2 * 25 = 50 < 60.
    return CommentPage(
        hot = emptyList(),
        comments = comments,
        total = total,
        hasMore = hasMore,
    )
}
