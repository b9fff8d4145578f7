package com.beans.music.desktop

import androidx.compose.ui.graphics.vector.ImageVector

/** 导航项(路由 + 标签 + 图标)。 */
internal data class NavItem(val route: String, val label: String, val icon: ImageVector)
