package com.cydanix.alfred.store

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import org.godotengine.godot.Dictionary

/**
 * The seam between [StoreEngine] and the Godot plugin shell: how an emit
 * reaches the bridge, where work is posted, and the concrete Play Billing
 * objects — constructed only behind [createClient].
 */
internal interface StoreHost {
    /**
     * critical is passed through unchanged to the bridge's emitEvent.
     */
    fun emit(name: String, payload: Dictionary, critical: Boolean)

    fun post(task: Runnable)
    fun postDelayed(task: Runnable, delayMs: Long)
    /**
     * Takes the same Runnable instance that was given to post or postDelayed.
     */
    fun cancel(task: Runnable)

    /**
     * Levels: 1 error, 2 warning, 3 info, any other value verbose.
     */
    fun log(level: Int, message: String)

    /** A new, fully-built client wired to [listener]; `null` when no activity is available. */
    fun createClient(listener: PurchasesUpdatedListener): BillingClient?

    /** Launches an already-built billing flow; `null` when no activity is available. */
    fun launchBillingFlow(client: BillingClient, params: BillingFlowParams): BillingResult?
}
