/*
 * Polls this machine's network interfaces in a background loop and keeps one online flag. start
 * begins the loop; isOnline reads the flag, or probes directly if start has not run; onOnline
 * registers callbacks. Only the offline-to-online change in update does more than store the flag:
 * it increments onlineEpoch and runs every listener. Each listener runs inside runCatching, so one
 * that throws does not stop the rest.
 */
package com.beans.music.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.NetworkInterface
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 网络状态：按本机网卡判断是否在线（有一块启用的、非回环的网卡带地址即算在线），
 * 每隔几秒看一次；从离线变回在线时通知订阅方，并把 [onlineEpoch] 加一。
 */
object NetworkMonitor {
    private const val INTERVAL_MS = 3_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val _onlineEpoch = MutableStateFlow(0L)
    val onlineEpoch: StateFlow<Long> = _onlineEpoch.asStateFlow()

    /**
     * Overwritten by the synchronous probe in start.
     */
    @Volatile private var online = true
    @Volatile private var started = false

    fun start() {
        // Later calls return at once, once the flag has been set.
        if (started) return
        started = true
        // The first reading fires no listeners, even when it is online.
        online = probe()
        scope.launch {
            while (isActive) {
                // The loop sleeps first, so its first probe comes 3 s after start.
                delay(INTERVAL_MS)
                update(probe())
            }
        }
    }

    fun isOnline(): Boolean = if (started) online else probe()

    fun onOnline(block: () -> Unit) {
        listeners += block
    }

    internal fun update(now: Boolean) {
        val was = online
        online = now
        if (now && !was) {
            _onlineEpoch.value += 1
            listeners.forEach { runCatching(it) }
        }
    }

    /**
     * Any exception from the interface query counts as offline.
     */
    private fun probe(): Boolean = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().any { nif ->
            nif.isUp && !nif.isLoopback && nif.inetAddresses.hasMoreElements()
        }
    }.getOrDefault(false)
}
