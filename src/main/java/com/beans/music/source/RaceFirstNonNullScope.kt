/*
 * Races nullable-returning suspend tasks as children of the caller's scope and yields the first
 * non-null value. Each child posts exactly one reply to a shared channel, null on failure or
 * cancellation, and the collector reads replies until one is non-null.
 */
package com.beans.music.source

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

// Runs all tasks concurrently and returns the first non-null result; the remaining jobs are cancelled.
internal suspend fun <T : Any> CoroutineScope.raceFirstNonNullScope(tasks: List<suspend () -> T?>): T? {
    // Unlimited capacity means trySend never suspends or fails while the channel is open, so no
    // reply is lost before it is read.
    val results = Channel<T?>(Channel.UNLIMITED)
    val jobs = tasks.map { task ->
        launch {
            var winner: T? = null
            try {
                winner = task()
            } catch (cancelled: CancellationException) {
                results.trySend(winner)
                throw cancelled
            } catch (error: Throwable) {
                BeansLogger.log("第三方音源任务异常：${error.message ?: error}", LogLevel.DEBUG)
                results.trySend(winner)
                return@launch
            }
            results.trySend(winner)
        }
    }
    var winner: T? = null
    // There is one receive per task: when all tasks give null, the loop ends after tasks.size
    // replies with winner still null. An empty list returns null at once.
    for (attempt in 0 until tasks.size) {
        val candidate = results.receive()
        if (candidate != null) {
            winner = candidate
            break
        }
    }
    // Late replies from cancelled jobs reach a closed channel, where trySend reports failure
    // instead of throwing.
    jobs.forEach { it.cancel() }
    results.close()
    return winner
}
