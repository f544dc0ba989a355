package com.cydanix.alfred.max

/**
 * Receives a local extra parameter for an ad unit of a backend; returns
 * whether it was attached.
 */
interface LocalExtraSink {
    /**
     * Every argument is non-null: the value is the SDK object to attach.
     */
    fun attach(backend: String, format: String, adUnitId: String, key: String, value: Any): Boolean
}
