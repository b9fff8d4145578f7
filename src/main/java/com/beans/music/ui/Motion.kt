package com.beans.music.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/**
 * UI 的动效原语。
 *
 *  - [bouncy]：回弹——阻尼比 0.6
 *  - [smooth]：不回弹——阻尼比 0.9，接近临界阻尼
 *  - [easeOutCubic]：ease-out-cubic 曲线 (.33, 1, .68, 1)
 */
object Motion {
    // 目前始终为 false
    val car: Boolean get() = false

    // 跟随用户设置 [PerfSettings.smooth]
    val reduced: Boolean get() = PerfSettings.smooth.value

    /** 回弹：阻尼比 0.6，刚度 380。 */
    fun <T> bouncy(): SpringSpec<T> = spring<T>(
        dampingRatio = 0.6f,
        stiffness = 380f
    )

    /** 不回弹：阻尼比 0.9，刚度 400。 */
    fun <T> smooth(): SpringSpec<T> = spring<T>(
        dampingRatio = 0.9f,
        stiffness = 400f
    )

    /** ease-out-cubic 缓动曲线。 */
    val easeOutCubic = CubicBezierEasing(0.33f, 1f, 0.68f, 1f)

    /**
     * 环形进度 fraction。[days] ≤ 30 时按 30 天折算，≤ 365 时按一年折算，之后封顶 1.0。
     *
     * [lifetime]=true 时无视 [days]，环直接画满 1.0。
     */
    fun ringFraction(days: Int, lifetime: Boolean): Float = when {
        // Checked first, so lifetime overrides any day count.
        lifetime -> 1f
        days <= 0 -> 0f
        // For example, 15 days gives 0.5, but 31 days gives 31/365 ≈ 0.085, so the ring shrinks
        // after day 30.
        days <= 30 -> days.toFloat() / 30f
        days <= 365 -> days.toFloat() / 365f
        else -> 1f
    }
}
