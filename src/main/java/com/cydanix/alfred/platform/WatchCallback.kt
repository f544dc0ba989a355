/*
 * A stateless singleton zero-argument function that always returns null.
 */
package com.cydanix.alfred.platform

internal object WatchCallback : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
