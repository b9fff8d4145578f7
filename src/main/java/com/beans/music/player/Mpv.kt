/*
 * Declares functions that JNA binds by name from the mpv client library. Each takes the handle
 * from mpv_create, and mpv_error_string turns an integer result into text.
 */
package com.beans.music.player

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.StringArray

internal interface Mpv : Library {
    fun mpv_create(): Pointer?
    fun mpv_initialize(ctx: Pointer): Int
    fun mpv_set_option_string(ctx: Pointer, name: String, data: String): Int
    fun mpv_set_property_string(ctx: Pointer, name: String, data: String): Int
    fun mpv_command(ctx: Pointer, args: StringArray): Int
    fun mpv_get_property(ctx: Pointer, name: String, format: Int, data: Pointer): Int
    fun mpv_observe_property(ctx: Pointer, replyUserdata: Long, name: String, format: Int): Int
    fun mpv_wait_event(ctx: Pointer, timeout: Double): Pointer
    fun mpv_error_string(error: Int): String
    fun mpv_terminate_destroy(ctx: Pointer)
}
