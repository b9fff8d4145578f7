/*
 * Compile-time build constants for the desktop Windows variant. They give the app id, version,
 * update manifest location and channel, and the flags that mark the variant as desktop rather than
 * car.
 */
package com.beans.music

object BuildConfig {
    const val APPLICATION_ID: String = "com.tuoz1.music.desktop"
    const val DEBUG: Boolean = false
    const val VERSION_CODE: Int = 10006
    const val VERSION_NAME: String = "1.0.6"
    const val PLAYBACK_SERVICE: String = ""
    const val IS_CAR: Boolean = false
    const val UPDATE_MANIFEST_URL: String = "https://music.example:8443/version.json"
    const val UPDATE_CHANNEL: String = "windows"
    const val IS_DESKTOP: Boolean = true

}
