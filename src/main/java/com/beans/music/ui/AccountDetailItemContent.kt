/*
 * Renders the account actions group as one lazy list item: change avatar, restore the default
 * avatar (only while the account has one), change password and log out. Restoring runs
 * AccountManager.removeAvatar in the supplied coroutine scope and reports the result with a toast.
 * The avatarBusy flag is shared with chooseAvatar, and the restore click does nothing while it is
 * set. The password and logout rows only set the caller-owned flags to true and leave the
 * follow-up to whoever reads them.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.beans.music.account.AccountManager
import com.beans.music.core.ToastCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * AccountDetail 列表中账号操作分组（更换/恢复头像、修改密码、退出登录）的条目内容。
 */
class AccountDetailItemContent(
    private val pickAvatar: () -> Unit,
    private val acc: AccountManager.Account,
    private val scope: CoroutineScope,
    private val avatarBusy: MutableState<Boolean>,
    private val changePwd: MutableState<Boolean>,
    private val confirmLogout: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        GroupCard {
            // remember keyed on pickAvatar keeps one lambda instance across recompositions and
            // rebuilds it only when pickAvatar changes.
            val onChooseAvatar = remember(pickAvatar) { { chooseAvatar(pickAvatar, avatarBusy) } }
            CardRow(
                "更换头像",
                Icons.Default.Face,
                Color(0xFF7F5AF0),
                onClick = onChooseAvatar
            )
            // The divider and the restore row are both skipped when acc.avatar is null.
            if (acc.avatar != null) {
                GroupDivider()
                // Keyed only on scope, so the lambda is rebuilt only when a different scope is
                // passed.
                val onResetAvatar = remember(scope) {
                    {
                        // 处理中时忽略重复点击
                        if (!avatarBusy.value) {
                            // Set before launching, so a second tap before the coroutine starts
                            // still sees the flag and is ignored.
                            avatarBusy.value = true
                            scope.launch {
                                // runCatching turns a thrown error into the failure toast, which
                                // shows the exception message.
                                runCatching { AccountManager.removeAvatar() }
                                    .onSuccess { ToastCenter.show("已恢复默认头像") }
                                    .onFailure { e -> ToastCenter.show("操作失败：${e.message}") }
                                // Cleared after either outcome, which enables both avatar actions
                                // again.
                                avatarBusy.value = false
                            }
                        }
                    }
                }
                CardRow(
                    "恢复默认头像",
                    Icons.Default.Face,
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    onClick = onResetAvatar
                )
            }
            GroupDivider()
            // No keys, so the lambda captured on first composition is reused.
            val onChangePwd = remember { { changePwd.value = true } }
            CardRow("修改密码", Icons.Default.Key, Color(0xFFF7B32B), onClick = onChangePwd)
            GroupDivider()
            val onLogout = remember { { confirmLogout.value = true } }
            CardRow(
                "退出登录",
                Icons.AutoMirrored.Filled.Logout,
                MaterialTheme.colorScheme.error,
                onClick = onLogout
            )
        }
    }
}
