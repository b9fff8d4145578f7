/*
 * Declares a single-method callback that receives one value, so callers can pass a lambda.
 */
package android.webkit

fun interface ValueCallback<T> {
    fun onReceiveValue(value: T)
}
