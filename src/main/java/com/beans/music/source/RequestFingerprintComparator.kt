package com.beans.music.source

// Orders map entries by key when building the request fingerprint.
class RequestFingerprintComparator<T> : Comparator<Map.Entry<String, Any?>> {
    /**
     * Only keys decide order. Values are ignored, so equal keys compare as 0.
     */
    override fun compare(a: Map.Entry<String, Any?>, b: Map.Entry<String, Any?>): Int =
        compareValues(a.key, b.key)
}
