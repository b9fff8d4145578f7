package com.beans.music.api

/**
 * Seedable 64-bit LCG: `state = state * 6364136223846793005 + 1442695040888963407` on a wrapping
 * state. Everything is done on [Long] (two's-complement), so overflow wraps.
 */
internal class SeededRNG(private var state: Long) {

  /** Next raw 64-bit value (wrapping). */
  fun next(): Long {
    // Multiplication wraps modulo 2^64, so the state never overflows into an exception.
    state = state * 6364136223846793005L + 1442695040888963407L
    return state
  }

  /**
   * Value in `0 until upperBound` (unsigned) via multiply-high with rejection of the biased low
   * range.
   */
  fun next(upperBound: Long): Long {
    var random = next()
    var low = random * upperBound
    var high = unsignedMultiplyHigh(random, upperBound)
    // A low product at or above upperBound can never fall under the threshold, so the modulo is
    // skipped.
    if (java.lang.Long.compareUnsigned(low, upperBound) < 0) {
      // This is 2^64 mod upperBound. For a bound of 3 it is 1, so only a low product of 0 is
      // rejected.
      val t = java.lang.Long.remainderUnsigned(-upperBound, upperBound)
      while (java.lang.Long.compareUnsigned(low, t) < 0) {
        random = next()
        low = random * upperBound
        high = unsignedMultiplyHigh(random, upperBound)
      }
    }
    return high
  }

  /**
   * Fisher–Yates shuffle: each position `i` in `0 until n - 1` is swapped with an index in
   * `i until n` chosen by [next] with bound `n - i`.
   */
  fun <T> shuffle(list: MutableList<T>) {
    val n = list.size
    if (n <= 1) return
    for (i in 0 until n - 1) {
      val swapRange = (n - i).toLong()
      val r = next(swapRange)
      // r < n - i, so i + r < n and the Int conversion cannot truncate.
      val j = (i.toLong() + r).toInt()
      val tmp = list[i]
      list[i] = list[j]
      list[j] = tmp
    }
  }

  /** High 64 bits of the unsigned 128-bit product `a * b`. */
  private fun unsignedMultiplyHigh(a: Long, b: Long): Long {
    val aLo = a and 0xFFFFFFFFL
    val aHi = a ushr 32
    val bLo = b and 0xFFFFFFFFL
    val bHi = b ushr 32
    val loLo = aLo * bLo
    val hiLo = aHi * bLo
    val loHi = aLo * bHi
    val hiHi = aHi * bHi
    // Each term is below 2^32 except loHi, and the sum is at most 2^64 - 1. It fits as unsigned,
    // which is why ushr is used.
    val cross = (loLo ushr 32) + (hiLo and 0xFFFFFFFFL) + loHi
    return hiHi + (hiLo ushr 32) + (cross ushr 32)
  }
}
