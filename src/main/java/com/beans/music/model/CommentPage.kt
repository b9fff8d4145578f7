package com.beans.music.model

/**
 * 一页评论结果:热评、普通评论、评论总数,以及是否还有更多。
 */
data class CommentPage(
    val hot: List<SongComment>,
    val comments: List<SongComment>,
    val total: Int,
    val hasMore: Boolean,
)
