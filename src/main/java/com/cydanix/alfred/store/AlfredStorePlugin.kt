/*
 * Exposes the purchase store to Godot scripts by posting each request method onto a main-looper
 * Handler, where StoreEngine does the work, while the three getters read engine fields directly on
 * the caller's thread. The engine reaches back through an anonymous StoreHost that routes emits to
 * the bridge's emitEvent, schedules and cancels tasks on that same Handler and maps numeric log
 * levels. The host also builds the billing client and launches purchase flows against whichever
 * activity is current. Pause, resume and destroy from the bridge lifecycle go straight to the
 * engine.
 */
package com.cydanix.alfred.store

import android.os.Handler
import android.os.Looper
import com.cydanix.alfred.bridge.AlfredBridgePlugin
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.UsedByGodot

/**
 * AlfredStore — the typed Android purchase store over the Play Billing Library.
 *
 * This class is a thin Godot shim: every call is posted to the main thread and
 * handed to [StoreEngine], which holds the store logic.
 */
class AlfredStorePlugin(godot: Godot) : AlfredBridgePlugin(godot, "AlfredStore", CONTRACT_REVISION) {

    /**
     * Every posted request and every task the engine schedules through the host run on this one
     * main-thread Handler, in the order they were posted.
     */
    private val main = Handler(Looper.getMainLooper())

    private val engine = StoreEngine(object : StoreHost {
        override fun emit(name: String, payload: Dictionary, critical: Boolean) {
            this@AlfredStorePlugin.emitEvent(name, payload, critical)
        }
        override fun post(task: Runnable) { main.post(task) }
        override fun postDelayed(task: Runnable, delayMs: Long) { main.postDelayed(task, delayMs) }
        // removeCallbacks drops every pending post of this exact Runnable instance, so the engine
        // has to keep the instance it posted in order to cancel it.
        override fun cancel(task: Runnable) { main.removeCallbacks(task) }
        // Level 1 = error, 2 = warning, 3 = info; anything else is verbose.
        override fun log(level: Int, message: String) {
            when (level) {
                1 -> logE(message)
                2 -> logW(message)
                3 -> logI(message)
                else -> logV(message)
            }
        }
        override fun createClient(listener: com.android.billingclient.api.PurchasesUpdatedListener):
            com.android.billingclient.api.BillingClient? {
            // The client is built on the application context, with pending purchases enabled for
            // one-time products and automatic service reconnection turned on; with no current
            // activity no client is built and null is returned.
            val context = activity?.applicationContext ?: return null
            return com.android.billingclient.api.BillingClient.newBuilder(context)
                .setListener(listener)
                .enablePendingPurchases(
                    com.android.billingclient.api.PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build()
                )
                .enableAutoServiceReconnection()
                .build()
        }
        override fun launchBillingFlow(
            client: com.android.billingclient.api.BillingClient,
            params: com.android.billingclient.api.BillingFlowParams,
        ): com.android.billingclient.api.BillingResult? {
            // A billing flow needs the live activity, so without one nothing is launched and the
            // engine receives null instead of a BillingResult.
            val host = activity ?: return null
            return client.launchBillingFlow(host, params)
        }
    })

    /**
     * Reports the billing library version string to the bridge under the key play_billing.
     */
    override fun sdkVersions(): Dictionary = Dictionary().apply {
        put("play_billing", "9.1.0")
    }

    override fun onMainPause() {
        engine.onPause()
    }

    override fun onMainResume() {
        engine.onResume()
    }

    override fun onMainDestroy() {
        engine.destroy()
    }

    @UsedByGodot
    fun attach(coreInfo: Dictionary): Dictionary = attachBridge(coreInfo)

    @UsedByGodot
    fun initialize(requestId: Long, options: Dictionary) {
        // Posting means the engine method runs later on the main thread, so this call returns to
        // the script before initialization has happened.
        main.post { engine.initialize(requestId, options) }
    }

    @UsedByGodot
    fun is_ready(): Boolean = engine.ready

    @UsedByGodot
    fun can_make_payments(): Boolean = engine.canMakePayments

    @UsedByGodot
    fun get_storefront_country_code(): String = engine.storefrontCountryCode

    @UsedByGodot
    fun query_products(requestId: Long, request: Dictionary) {
        main.post { engine.queryProducts(requestId, request) }
    }

    @UsedByGodot
    fun purchase(requestId: Long, productId: String, options: Dictionary) {
        main.post { engine.purchase(requestId, productId, options) }
    }

    @UsedByGodot
    fun finish_purchase(requestId: Long, transactionRef: String, consume: Boolean) {
        main.post { engine.finishPurchase(requestId, transactionRef, consume) }
    }

    @UsedByGodot
    fun query_purchases(requestId: Long) {
        main.post { engine.queryPurchases(requestId) }
    }

    @UsedByGodot
    fun sync_purchases(requestId: Long) {
        main.post { engine.syncPurchases(requestId) }
    }

    @UsedByGodot
    fun start_purchase_updates() {
        main.post { engine.startPurchaseUpdates() }
    }

    @UsedByGodot
    fun query_play_pass(requestId: Long) {
        main.post { engine.queryPlayPass(requestId) }
    }

    companion object {
        /**
         * Passed to the bridge base constructor as this plugin's contract revision.
         */
        const val CONTRACT_REVISION = 2
    }
}
