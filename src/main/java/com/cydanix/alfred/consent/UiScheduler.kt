/*
 * Runs actions now or after a delay, and delayed ones can be cancelled.
 */
package com.cydanix.alfred.consent

interface UiScheduler {
    fun post(action: () -> Unit)

    // Возвращает функцию отмены.
    fun postDelayed(delayMs: Long, action: () -> Unit): () -> Unit
}
