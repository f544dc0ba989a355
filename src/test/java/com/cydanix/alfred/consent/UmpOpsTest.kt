/*
 * Drives UmpOps through fakes: a UiScheduler that runs posts inline and stores delayed actions, a
 * UmpSink that records each complete or fail call as an Answer, and a Backend that keeps the
 * latest done callback, so the test decides when and how each operation finishes. Every operation
 * in a test shares these fakes, so answers pile up across calls and last(id) picks the one answer
 * for a request id. The tests fix the order of UmpOps's checks, its watchdog timeout and what it
 * reports after a form is presented.
 */
package com.cydanix.alfred.consent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** UmpOps's rules, with a scheduler that runs posts at once and holds delayed work. */
class UmpOpsTest {
    /**
     * One recorded sink call; for a completion code is null and nativeCode is 0.
     */
    private class Answer(val method: String, val id: Long, val code: String?, val nativeCode: Int, val payload: Map<String, Any?>)

    private val answers = mutableListOf<Answer>()
    private val delayed = mutableListOf<() -> Unit>()
    private var tcString: String? = null

    private val ui = object : UiScheduler {
        override fun post(action: () -> Unit) = action()
        // Any delay other than the watchdog's fails the test; the returned lambda cancels by
        // removing the action, so delayed only shrinks when UmpOps cancels a watchdog.
        override fun postDelayed(delayMs: Long, action: () -> Unit): () -> Unit {
            assertEquals(UmpOps.WATCHDOG_MS, delayMs)
            delayed += action
            return { delayed.remove(action) }
        }
    }

    private val sink = object : UmpSink {
        override fun complete(method: String, requestId: Long, payload: Map<String, Any?>) {
            answers += Answer(method, requestId, null, 0, payload)
        }

        override fun fail(method: String, requestId: Long, errorCode: String, message: String?, nativeCode: Int, payload: Map<String, Any?>) {
            answers += Answer(method, requestId, errorCode, nativeCode, payload)
        }
    }

    /** Holds each operation's callback until the test answers it. */
    private class Backend : UmpBackend {
        var presenter = true
        var status = "required"
        var loaded = false
        /**
         * Only the latest callback is kept, so an operation must be answered before the next one
         * replaces it.
         */
        var done: ((UmpError?) -> Unit)? = null
        override fun requestInfoUpdate(request: UmpRequest, done: (UmpError?) -> Unit) { this.done = done }
        override fun loadForm(done: (UmpError?) -> Unit) { this.done = done }
        override fun hasLoadedForm() = loaded
        override fun showLoadedForm(done: (UmpError?) -> Unit) { this.done = done }
        override fun loadAndShowFormIfRequired(done: (UmpError?) -> Unit) { this.done = done }
        override fun showPrivacyOptionsForm(done: (UmpError?) -> Unit) { this.done = done }
        /**
         * The first field follows status, so a test can switch the consent state between
         * "required" and "obtained".
         */
        override fun info() = UmpInfo(status, true, "required", true)
        override fun reset() {}
        override fun hasPresenter() = presenter
    }

    /**
     * The TC string is read through a lambda, so a test can change it between starting a
     * presentation and finishing it.
     */
    private fun ops(backend: UmpBackend?) = UmpOps(backend, ui, sink, { tcString }, {}, { true })

    /**
     * single fails if a request was answered twice or not at all.
     */
    private fun last(id: Long) = answers.single { it.id == id }

    @Test
    fun checksRunInOrder() {
        // unsupported comes before the options are read
        ops(null).requestInfoUpdate(1, mapOf("debug_geography" to 5))
        assertEquals("unsupported", last(1).code)
        val backend = Backend()
        val ops = ops(backend)
        ops.loadForm(2)
        assertEquals("not_initialized", last(2).code)
        // Left unanswered, so request 3 holds the busy slot while requests 4 and 5 arrive.
        ops.requestInfoUpdate(3, emptyMap())
        // bad options are refused before the busy slot is looked at; busy before not_initialized
        ops.requestInfoUpdate(4, mapOf("test_device_hashed_ids" to listOf("a", 1)))
        assertEquals("invalid_argument", last(4).code)
        ops.loadForm(5)
        assertEquals("already_in_progress", last(5).code)
        // Answering request 3 frees the slot and marks the info as updated for the form calls that
        // follow.
        backend.done!!(null)
        assertEquals(true, (last(3).payload["status"] as Map<*, *>)["valid"])
        // a missing form is reported before a missing activity; only "required" needs one
        backend.presenter = false
        ops.showForm(6)
        assertEquals("form_unavailable", last(6).code)
        ops.loadAndShowFormIfRequired(7)
        assertEquals("no_presenter", last(7).code)
        ops.showPrivacyOptionsForm(8)
        assertEquals("no_presenter", last(8).code)
        // With status "obtained" no form is needed, so the call completes with shown false even
        // though there is no presenter.
        backend.status = "obtained"
        ops.loadAndShowFormIfRequired(9)
        assertEquals(null, last(9).code)
        assertEquals(false, last(9).payload["shown"])
        ops.requestInfoUpdate(10, emptyMap())
        assertEquals("internal", last(10).code)
    }

    @Test
    fun watchdogTimesOutAnUpdateAndMarksItDone() {
        val backend = Backend()
        val ops = ops(backend)
        ops.requestInfoUpdate(1, emptyMap())
        // The callback is kept so it can be fired after the watchdog has already answered.
        val late = backend.done!!
        // Running the stored action stands for the watchdog timer running out.
        delayed.single()()
        assertEquals("timeout", last(1).code)
        assertEquals(true, (last(1).payload["status"] as Map<*, *>)["valid"])
        // the late answer is dropped, and the slot is free with the SDK counted as updated
        late(null)
        assertEquals(1, answers.size)
        ops.loadForm(2)
        // The third UmpError argument comes back as nativeCode on the failed answer.
        backend.done!!(UmpError("network", "offline", 2))
        assertEquals("network", last(2).code)
        assertEquals(2, last(2).nativeCode)
        // Since delayed only shrinks through the cancel lambda, every watchdog scheduled here,
        // including the one already run, has been cancelled.
        assertTrue(delayed.isEmpty())
    }

    @Test
    fun presentingReportsShownAndTcStringChange() {
        val backend = Backend()
        val ops = ops(backend)
        ops.requestInfoUpdate(1, emptyMap())
        backend.done!!(null)
        ops.loadAndShowFormIfRequired(2)
        // The TC string changes before the form's callback fires, so UmpOps must compare it with
        // the value it read when the presentation began.
        tcString = "CP-new"
        backend.done!!(null)
        assertEquals(true, last(2).payload["shown"])
        assertEquals(true, last(2).payload["tc_string_changed"])
        ops.loadAndShowFormIfRequired(3)
        tcString = "CP-other"
        // A presentation that ends in an error reports shown false and tc_string_changed false,
        // even though the string did change.
        backend.done!!(UmpError("internal", "closed", 1))
        assertEquals("internal", last(3).code)
        assertEquals(false, last(3).payload["shown"])
        assertEquals(false, last(3).payload["tc_string_changed"])
    }
}
