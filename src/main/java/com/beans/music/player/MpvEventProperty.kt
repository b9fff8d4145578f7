/*
 * Reads a property-change payload from native memory at construction; the engine uses its data
 * only in flag format.
 */
package com.beans.music.player

import com.sun.jna.Pointer
import com.sun.jna.Structure

import kotlin.jvm.JvmField

/** libmpv `mpv_event_property` 结构（MPV_EVENT_PROPERTY_CHANGE 的 data 载荷）。 */
@Structure.FieldOrder("name", "format", "data")
class MpvEventProperty(p: Pointer) : Structure(p) {
    @JvmField var name: String? = null
    @JvmField var format: Int = 0
    @JvmField var data: Pointer? = null
    init { read() }
}
