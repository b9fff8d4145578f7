/*
 * Renders the account section of the profile card as a Compose column extension. State holders
 * passed in by the caller drive each row. Taps either navigate to a login route or write the
 * chosen source into logoutTarget, so login state is never changed here directly. The QQ rows also
 * react to QQMusicAuth.expired, and the like-sync switch reads and writes QQLikeSync.enabled,
 * launching a full sync through syncAllLikes when asked.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.auth.QQMusicAuth
import com.beans.music.model.NetEaseUser
import com.beans.music.model.SongSource
import com.beans.music.model.SongSource.KUGOU
import com.beans.music.model.SongSource.NETEASE
import com.beans.music.model.SongSource.QQ
import com.beans.music.store.QQLikeSync
import kotlinx.coroutines.launch

// Body of the profile's account GroupCard: one AccountRow per music source,
// plus the QQ expiry warning and the QQ like-sync rows while QQ is logged in.
@Composable
internal fun ColumnScope.ProfileScreenCardContent(
    nav: NavHostController,
    qqLogged: State<Boolean>,
    qqNick: State<String>,
    qqVip: State<String?>,
    logoutTarget: MutableState<SongSource?>,
    neLogged: State<Boolean>,
    neUser: State<NetEaseUser?>,
    kgLogged: State<Boolean>,
    kgNick: State<String>,
    kgVip: State<String?>,
) {
    // The check below compares with == true, so a null value counts as not expired and keeps the
    // warning hidden.
    val qqExpired by QQMusicAuth.expired.collectAsState()
    // The status text is null while QQ is logged out; once logged in, an empty nickname falls back
    // to "已登录". Navigation lambdas are remembered per nav so they keep the same identity across
    // recompositions.
    AccountRow(
        QQ,
        qqLogged.value.takeIf { it }?.let { qqNick.value.ifEmpty { "已登录" } },
        qqVip.value,
        remember(nav) { { nav.navigate("login/qq") } },
    ) { logoutTarget.value = QQ }

    // The warning needs both conditions, so a logged-out account never shows it even if expired is
    // true.
    if (qqLogged.value && qqExpired == true) {
        GroupDivider()
        CardRow(
            label = "QQ 登录已过期，点这里重新登录",
            icon = Icons.Default.Info,
            tint = MaterialTheme.colorScheme.error,
            value = "过期后官方播放、每日 30 首、收藏同步都用不了",
            onClick = remember(nav) { { nav.navigate("login/qq") } },
        )
    }

    if (qqLogged.value) {
        GroupDivider()
        // Seeded from QQLikeSync.enabled only when this block first enters composition; later
        // store changes made elsewhere are not re-read while it stays composed.
        val syncLikes = remember { mutableStateOf(QQLikeSync.enabled) }
        CardRow(
            label = "收藏同步到 QQ「我喜欢」",
            icon = Icons.Default.Favorite,
            tint = MaterialTheme.colorScheme.primary,
            value = "让 QQ 的每日 30 首更懂你的口味",
            content = { Switch(checked = syncLikes.value, onCheckedChange = null) },
            onClick = remember { {
                // The local state is flipped first and the same value is then persisted, so the
                // switch and the store agree.
                syncLikes.value = !syncLikes.value
                QQLikeSync.enabled = syncLikes.value
            } },
        )
        if (syncLikes.value) {
            // Holds the progress text of a full sync; null means idle, and the row then shows its
            // default description.
            val syncingAll = remember { mutableStateOf<String?>(null) }
            val syncScope = rememberCoroutineScope()
            GroupDivider()
            CardRow(
                label = "把「我的收藏」补同步到 QQ",
                icon = Icons.Default.Sync,
                tint = MaterialTheme.colorScheme.primary,
                value = syncingAll.value ?: "以前没同步过去的会补上，已经在 QQ「我喜欢」里的不会重复",
                onClick = remember(syncScope) { {
                    // The null check stops a second launch while a sync is running; any text
                    // syncAllLikes writes into syncingAll appears as the row's value.
                    if (syncingAll.value == null) {
                        syncingAll.value = "正在同步…"
                        syncScope.launch { syncAllLikes(syncingAll) }
                    }
                } },
            )
        }
    }

    GroupDivider(start = 62.dp)
    AccountRow(
        NETEASE,
        // Logged in but no profile loaded yet: still show "已登录".
        neLogged.value.takeIf { it }?.let { neUser.value?.nickname ?: "已登录" },
        neUser.value?.vipBadge,
        remember(nav) { { nav.navigate("login/netease") } },
    ) { logoutTarget.value = NETEASE }

    // The Kugou row only exists once logged in, and its login callback is an empty lambda.
    if (kgLogged.value) {
        GroupDivider(start = 62.dp)
        AccountRow(
            KUGOU,
            kgNick.value.ifEmpty { "已登录" },
            kgVip.value,
            remember { {} },
        ) { logoutTarget.value = KUGOU }
    }
}
