/*
 * Holds one application-wide Context, created once when the companion object initializes.
 */
package com.beans.music

import android.content.Context

class BeansApp {
    companion object {
        val context: Context = Context()
    }
}
