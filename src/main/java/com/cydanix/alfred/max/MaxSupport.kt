/*
 * Holds the shared format and backend identifiers and typed readers over Dictionary option
 * payloads. Each reader uses a safe cast, so a missing key or a value of the wrong type gives the
 * default, null or an empty result instead of throwing.
 */
package com.cydanix.alfred.max

import org.godotengine.godot.Dictionary

/**
 * Shared ad-format identifiers.
 */
internal const val FORMAT_INTERSTITIAL = "interstitial"
internal const val FORMAT_REWARDED = "rewarded"
internal const val FORMAT_BANNER = "banner"

/** Network identifiers reported in `backend` payload fields. */
internal const val BACKEND_MAX = "max"
internal const val BACKEND_METICA = "metica"

internal fun Dictionary.string(key: String, default: String = ""): String {
    return get(key) as? String ?: default
}

internal fun Dictionary.bool(key: String, default: Boolean): Boolean {
    return get(key) as? Boolean ?: default
}

internal fun Dictionary.boolOrNull(key: String): Boolean? {
    return get(key) as? Boolean
}

internal fun Dictionary.long(key: String, default: Long): Long {
    // Accepts any Number type. For example, a stored 3.9 becomes 3, because toLong truncates.
    return (get(key) as? Number)?.toLong() ?: default
}

internal fun Dictionary.doubleOrNull(key: String): Double? {
    return (get(key) as? Number)?.toDouble()
}

/**
 * Keeps only entries whose key and value are both strings and drops the rest silently. A missing
 * key or a non-map value gives an empty map.
 */
internal fun Dictionary.stringMap(key: String): Map<String, String> {
    val out = mutableMapOf<String, String>()
    val nestedMap = get(key) as? Map<*, *>
    nestedMap?.forEach { (k, v) ->
        if (k is String && v is String) {
            out[k] = v
        }
    }
    return out
}

/**
 * Accepts both arrays and collections, keeping only the String elements in their order.
 */
internal fun Dictionary.stringList(key: String): List<String> {
    return when (val value = get(key)) {
        is Array<*> -> value.filterIsInstance<String>()
        is Collection<*> -> value.filterIsInstance<String>()
        else -> emptyList()
    }
}

/**
 * Makes a shallow copy, so nested dictionaries or arrays are shared with the original.
 */
internal fun Dictionary.copy(): Dictionary {
    val map = Dictionary()
    map.putAll(this)
    return map
}
