package com.cydanix.alfred.admob

import org.godotengine.godot.Dictionary

internal const val FORMAT_BANNER = "banner"
internal const val FORMAT_INTERSTITIAL = "interstitial"
internal const val FORMAT_REWARDED = "rewarded"

/** Reads a bool out of a [Dictionary], falling back to [default] when the key is absent/not a Boolean. */
internal fun Dictionary.bool(key: String, default: Boolean): Boolean {
    val v = this.get(key)
    // A non-Boolean value such as 1 or "true" yields default and is not coerced.
    return if (v is Boolean) v else default
}

/** Reads an int out of a [Dictionary], falling back to [default] when the key is absent/not a number. */
internal fun Dictionary.int(key: String, default: Int): Int {
    val v = this.get(key)
    // Any Number goes through toInt, so 2.9 reads as 2.
    return if (v is Number) v.toInt() else default
}

/** A shallow copy of a [Dictionary]. */
internal fun Dictionary.copy(): Dictionary {
    val d = Dictionary()
    // Nested values are shared with the original, not copied.
    d.putAll(this)
    return d
}
