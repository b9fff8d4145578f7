/*
 * Shows a single membership row in a column. Its value text is vipStatusText applied to
 * acc.vipUntil, and tapping it navigates to the "vip" route.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import com.beans.music.account.AccountManager

/**
 * AccountDetail 中会员中心分组卡片的内容，显示会员状态并跳转到会员页。
 */
class MembershipCardContent(
    private val acc: AccountManager.Account,
    private val nav: NavHostController
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Keyed on nav, so a new controller gets a fresh lambda. The "vip" route must exist in the
        // nav graph.
        val onOpen = remember(nav) { { nav.navigate("vip") } }
        CardRow(
            "会员中心",
            Icons.Default.WorkspacePremium,
            Color(0xFFD9B25F),
            value = vipStatusText(acc.vipUntil),
            onClick = onOpen
        )
    }
}
