package android.os

/**
 * Desktop stand-in for Android's SystemClock: time since the JVM's monotonic origin, which the
 * wall clock can't move.
 */
object SystemClock {
    @JvmStatic
    fun elapsedRealtime(): Long = System.nanoTime() / 1_000_000
}
