/*
 * Renders the membership page and formats the status label it shows. vipStatusText turns an expiry
 * timestamp into a label, comparing it with AccountManager.trustedNow rather than the device
 * clock. VipScreen reads the account as Compose state and loads the shop listing once into a
 * nullable Result. It builds one lazy list: a ring with the status, the plans with note, contact
 * and payment QR images, and then a redeem-code row. Redeeming runs in a coroutine tied to the
 * screen and reports success by toast and failure inline.
 */
package com.beans.music.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.beans.music.account.AccountManager
import com.beans.music.core.ToastCenter
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch

private const val DAY_MS = 86_400_000L

/** 会员状态文字：未开通 / 已过期 / 永久会员 / 到期日与剩余天数。 */
fun vipStatusText(vipUntil: Long): String {
    val now = AccountManager.trustedNow()
    // Order matters: 0 or less means never activated, LIFETIME or more is checked before expiry,
    // and only then is the time compared with now.
    return when {
        vipUntil <= 0L -> "未开通"
        vipUntil >= AccountManager.LIFETIME -> "永久会员"
        // Past this check the remaining days round up: 1.5 days left gives (1.5 d + d − 1 ms) / d
        // = 2, and a single millisecond left still shows 1.
        vipUntil <= now -> "已过期"
        else -> "${SimpleDateFormat("yyyy-MM-dd").format(Date(vipUntil))} 到期（剩 ${(vipUntil - now + DAY_MS - 1) / DAY_MS} 天）"
    }
}

/** 会员中心：剩余时间环、套餐与购买说明、兑换码。 */
@Composable
fun VipScreen(nav: NavHostController) {
    val acc by AccountManager.account.collectAsState()
    val until = acc?.vipUntil ?: 0L
    // Holds null while shop() runs, then the success or the caught failure; produceState starts
    // the load once when the screen enters composition.
    val shop by produceState<Result<AccountManager.Shop>?>(null) { value = runCatching { AccountManager.shop() } }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val gold = Color(0xFFD9B25F)
    LazyColumn(Modifier.fillMaxSize()) {
        item { PageHeader("会员中心") }
        item {
            // Truncates toward zero, so 1.5 days left gives 1 here although the label says 2, and
            // an expired date gives a negative count.
            val days = ((until - AccountManager.trustedNow()) / DAY_MS).toInt()
            val fraction = Motion.ringFraction(days, until >= AccountManager.LIFETIME)
            val track = MaterialTheme.colorScheme.surfaceVariant
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(180.dp)) {
                    val w = 14.dp.toPx()
                    // The stroke is centred on the path, so the oval shrinks by one stroke width
                    // and starts half a width in, keeping the whole ring inside the 180 dp canvas.
                    val arc = Size(size.width - w, size.height - w)
                    drawArc(track, 0f, 360f, false, Offset(w / 2, w / 2), arc, style = Stroke(w))
                    // Starts at −90°, the top of the ring, and sweeps clockwise for the fraction
                    // of a full turn.
                    drawArc(gold, -90f, 360f * fraction, false, Offset(w / 2, w / 2), arc, style = Stroke(w, cap = StrokeCap.Round))
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (acc == null) "未登录" else vipStatusText(until), style = MaterialTheme.typography.titleMedium)
                    if (acc == null) Text("登录账号后开通", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item { GroupTitle("会员套餐") }
        // Three shop states: null shows the loading hint, a failure shows its message, and a
        // success shows the plans.
        val s = shop?.getOrNull()
        if (shop == null) item { Hint("正在加载…") }
        shop?.exceptionOrNull()?.let { e -> item { Hint("套餐加载失败：${e.message}") } }
        if (s != null) {
            item {
                GroupCard {
                    s.plans.forEachIndexed { i, p ->
                        if (i > 0) GroupDivider()
                        CardRow(p.title, Icons.Default.WorkspacePremium, gold, subtitle = "${p.days} 天", value = p.price)
                    }
                }
            }
            item {
                Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                    if (s.note.isNotEmpty()) Text(s.note, style = MaterialTheme.typography.bodyMedium)
                    if (s.contact.isNotEmpty()) Text("联系：${s.contact}", style = MaterialTheme.typography.bodySmall)
                }
            }
            items(s.qrImages) { AsyncImage(it, "收款码", Modifier.padding(horizontal = 20.dp, vertical = 6.dp).size(200.dp)) }
        }
        item { GroupTitle("兑换码") }
        item {
            Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("输入兑换码") }, singleLine = true)
                Button({
                    // busy is set before launching, so the button turns disabled while the request
                    // runs, and the previous error is cleared.
                    busy = true; message = null
                    scope.launch {
                        // On success the returned count is shown as days added and the field is
                        // emptied; on failure the code stays for another try.
                        runCatching { AccountManager.redeem(code) }
                            .onSuccess { ToastCenter.show("兑换成功，增加 $it 天"); code = "" }
                            .onFailure { message = "兑换失败：${it.message}" }
                        // Reached after either outcome, because runCatching catches the failure
                        // and the coroutine goes on.
                        busy = false
                    }
                }, Modifier.padding(start = 12.dp), enabled = !busy && code.isNotBlank()) { Text("兑换") }
            }
            message?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.error) }
        }
    }
}
