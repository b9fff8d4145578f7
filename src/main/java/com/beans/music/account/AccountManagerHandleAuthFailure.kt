/*
 * On a rejected token, logs the user out and shows a toast, but only while an account is logged
 * in.
 */
package com.beans.music.account

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.ToastCenter

private suspend fun handleAuthFailure() {
    // 只有当前还登着才退出并提示
    if (AccountManager._account.value == null) return
    BeansLogger.log("账号登录已失效（服务器拒绝了 token），退出登录", LogLevel.WARN)
    AccountManager.logout()
    ToastCenter.show("登录已失效，请重新登录账号")
}
