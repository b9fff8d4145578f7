/*
 * Reads libmpv's event struct from a native pointer at construction; the field order must match
 * the C layout.
 */
package com.beans.music.player

import com.sun.jna.Pointer
import com.sun.jna.Structure

import kotlin.jvm.JvmField

/** libmpv `mpv_event` 结构。 */
@Structure.FieldOrder("eventId", "error", "replyUserdata", "data")
class MpvEvent(p: Pointer) : Structure(p) {
    @JvmField var eventId: Int = 0
    @JvmField var error: Int = 0
    @JvmField var replyUserdata: Long = 0
    @JvmField var data: Pointer? = null
    init { read() }
}
