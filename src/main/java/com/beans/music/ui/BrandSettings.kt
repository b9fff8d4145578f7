/*
 * Switches between the gold and classic appearances, stores the choice in Prefs and pairs it with
 * a player style. Turning gold on saves the current style and switches to vinyl; turning it off
 * restores the saved style.
 */
package com.beans.music.ui

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

/** 汤圆品牌外观：默认金色（品牌），可切换为乳白（经典）。 */
object BrandSettings {
    private const val KEY = "tuoz1.brandTheme"
    // 进入金色主题 / 默认金色时记录的播放界面，退回经典时恢复
    private const val BACKUP_KEY = "tuoz1.brandTheme.backup.playerStyle"

    /** true=金色品牌外观，false=经典乳白 */
    val gold = MutableStateFlow(Prefs.string(KEY) != "classic")

    /** 首次安装（未存值）时应用默认金色主题；老用户存在值则尊重其选择。 */
    fun applyDefaultIfNeeded() {
        // Only a missing key triggers this, so a stored classic choice is left alone.
        if (Prefs.string(KEY) == null) set(true)
    }

    fun set(on: Boolean) {
        if (!on) {
            // 退回经典：恢复进入金色主题前的播放界面，无记录时用封面。
            val backup = PlayerStyle.entries.firstOrNull { it.name == Prefs.string(BACKUP_KEY) }
            PlayerStyleSettings.set(backup ?: PlayerStyle.COVER)
        } else {
            // 记录进入前的播放界面，再切黑胶。
            Prefs.putString(BACKUP_KEY, PlayerStyleSettings.style.value.name)
            PlayerStyleSettings.set(PlayerStyle.VINYL)
        }
        gold.value = on
        Prefs.putString(KEY, if (on) "gold" else "classic")
    }
}
