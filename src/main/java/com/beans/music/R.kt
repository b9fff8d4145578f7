/*
 * Integer resource ids grouped by kind, with drawables for the logo, streaming brands and splash
 * art, and one font. Each id is a distinct compile-time constant.
 */
package com.beans.music

object R {
    object drawable {
        const val app_logo = 1
        const val brand_netease = 4
        const val brand_qq = 5
        const val brand_kugou = 3
        const val brand_spotify = 6
        const val brand_applemusic = 2
        const val splash_dog = 8
        const val splash_cat = 7
    }

    object font {
        const val sacramento = 101
    }

}
