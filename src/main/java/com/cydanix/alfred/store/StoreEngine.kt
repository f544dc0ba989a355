package com.cydanix.alfred.store

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import org.godotengine.godot.Dictionary

/**
 * The Google Play side of Alfred. One billing client lasts a game session,
 * `connection_changed` reports readiness, and each operation answers exactly
 * once through a `<method>_completed` event.
 *
 * An operation that starts while the connection is down waits for the
 * reconnect (see [Op.waitingForConnection]); a watchdog that fires during that
 * wait reports `service_disconnected` instead of `timeout`.
 */
internal class StoreEngine(private val host: StoreHost) {
    companion object {
        const val COMPLETED_SUFFIX = "_completed"
        const val RETRY_DELAY_MS = 500L
        const val CONNECT_WAIT_MS = 15_000L
        const val CONNECTION_POLL_MS = 250L
        const val QUERY_PURCHASES_TIMEOUT_MS = 20_000L
        const val QUERY_PRODUCTS_TIMEOUT_MS = 30_000L
        const val INITIALIZE_TIMEOUT_MS = 15_000L
        const val PLAY_PASS_TIMEOUT_MS = 20_000L
        const val FINISH_TIMEOUT_MS = 30_000L
        const val RESUME_GRACE_MS = 5_000L

        /** Error codes an operation that depends on the connection may report. */
        val CONNECTION_CODES = setOf(
            "billing_unavailable", "service_unavailable", "service_disconnected",
        )

        /**
         * Each option may be absent, but when present it must be a String.
         */
        val PURCHASE_OPTION_KEYS = listOf("offer_token", "obfuscated_account_id", "app_account_token")
    }

    /** Cached catalogue entry: the ProductDetails object is all a sheet launch needs. */
    private class CachedProduct(val details: ProductDetails, val catalogueType: String)

    /** What this plugin has seen for a purchase token. */
    private class KnownPurchase(val storeType: String, var pending: Boolean, var acknowledged: Boolean)

    /** The single purchase this plugin allows at a time. */
    private class Flow(
        val op: Op,
        val productId: String,
        val product: CachedProduct,
    ) {
        /** True once launchBillingFlow returned success; callbacks before that are ignored. */
        var launched = false
        /** A resume grace timer is pending. */
        var resumeCheck: Runnable? = null
        var recovering = false
        var recoveryTimeout: Runnable? = null
        /** The activity was paused at least once while the sheet was open. */
        var pausedSinceLaunch = false
    }

    /** One product type's share of a product query. */
    private class ProductGroup(val playType: String, val items: List<Pair<String, String>>) {
        /**
         * Stays null until this group's store callback runs.
         */
        var result: BillingResult? = null
        val found = HashMap<String, ProductDetails>()
    }

    private val catalogue = HashMap<String, CachedProduct>()

    /**
     * Keyed by purchase token.
     */
    private val known = HashMap<String, KnownPurchase>()

    private var flow: Flow? = null

    // ---- Lifecycle state, touched on the store thread only. ----

    private var client: BillingClient? = null
    /** Bumped with every new client; a listener for an older number is ignored. */
    private var generation = 0

    /** [initialize] succeeded this game session. */
    private var initialized = false
    private var initOp: Op? = null

    /** The Play Pass product id, reserved for [queryPlayPass]. */
    private var playPassId = ""

    private var subscriptionsSupported = false

    @Volatile
    var canMakePayments = false
        private set

    /** Read from other threads; written on the store thread. */
    @Volatile
    var ready = false
        private set

    /** Read from other threads; written on the store thread. */
    @Volatile
    var storefrontCountryCode = ""
        private set

    /** Store calls queued behind a connection that is not up yet. */
    private val waiters = ArrayList<Waiter>()

    private var pollScheduled = false
    private val connectionPoll = Runnable {
        pollScheduled = false
        waiters.removeAll { it.op.done }
        // Done ops are pruned first. With no waiters left, polling stops, because nothing
        // reschedules it.
        if (waiters.isNotEmpty()) {
            val current = client
            if (current != null && current.isReady) {
                setReady(true, BillingClient.BillingResponseCode.OK)
                runWaiters()
            } else {
                // requestConnection schedules the next poll while waiters remain.
                requestConnection()
            }
        }
    }

    private class Waiter(val op: Op, val action: (BillingClient) -> Unit) {
        /** Failure deadline in effect while queued; cancelled when the waiter is taken. */
        var deadline: Runnable? = null
    }

    /** Purchase updates the store delivered before the game started listening. */
    private val heldUpdates = ArrayList<Dictionary>()
    private var liveUpdates = false

    private val purchasesListener = PurchasesUpdatedListener { result, purchases ->
        val list = purchases?.toList()
        // The purchases are copied into a Kotlin list before the hop to the store thread.
        onStoreThread(null) { handlePurchasesUpdated(result, list) }
    }

    // ---- Watchdogged operations. With allowedCodes set, any code outside it
    // and outside the generic codes is reported as `internal`. ----

    private inner class Op(
        val method: String,
        val requestId: Long,
        timeoutMs: Long,
        private val allowedCodes: Set<String>? = null,
    ) {
        /** Default `state` of failures; null leaves the field out. */
        var failState: String? = null
        var onDone: (() -> Unit)? = null
        val hasWatchdog = timeoutMs > 0
        /** Set while the operation waits for the connection. */
        var waitingForConnection = false
        var done = false
            private set

        private val echoValues = Dictionary()
        private val watchdog = Runnable {
            if (waitingForConnection) {
                fail("service_disconnected", "billing service did not connect in time", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
            } else {
                fail("timeout", "no answer from the store within $timeoutMs ms")
            }
        }

        init {
            // The watchdog starts at construction, so even an early validation failure goes
            // through finish and cancels it.
            if (timeoutMs > 0) host.postDelayed(watchdog, timeoutMs)
        }

        /** Echo request values into every completion dictionary, success or failure. */
        fun echo(key: String, value: Any) {
            echoValues[key] = value
        }

        /** Complete successfully with this op's payload fields. */
        fun succeed(payload: Dictionary = Dictionary()) {
            if (!finish()) return
            // Echoed values overwrite same-named payload keys, and request_id and ok overwrite
            // both.
            payload.putAll(echoValues)
            payload["request_id"] = requestId
            payload["ok"] = true
            host.log(3, "$method #$requestId ok")
            host.emit("$method$COMPLETED_SUFFIX", payload, true)
        }

        fun fail(errorCode: String, message: String, nativeCode: Int = 0, state: String? = failState) {
            if (!finish()) return
            // With allowedCodes set, for example CONNECTION_CODES, a store code such as
            // item_unavailable is reported as internal.
            val code = if (allowedCodes != null && errorCode !in allowedCodes && errorCode !in StoreMapping.GENERIC_CODES) {
                "internal"
            } else errorCode
            val payload = Dictionary().apply {
                putAll(echoValues)
                if (state != null) put("state", state)
                put("request_id", requestId)
                put("ok", false)
                put("error_code", code)
                put("error_message", message)
                put("native_code", nativeCode)
            }
            host.log(2, "$method #$requestId failed: $code ($nativeCode) $message")
            host.emit("$method$COMPLETED_SUFFIX", payload, true)
        }

        fun fail(result: BillingResult, state: String? = failState) =
            fail(StoreMapping.errorCode(result.responseCode), result.debugMessage ?: "", result.responseCode, state)

        /**
         * First completion wins: later succeed or fail calls return here, so a watchdog, a
         * deadline and a store answer can race harmlessly. onDone runs before the event is
         * emitted, so a game that reacts to `_completed` by calling again finds initOp or flow
         * already cleared.
         */
        private fun finish(): Boolean {
            if (done) return false
            done = true
            host.cancel(watchdog)
            onDone?.invoke()
            return true
        }
    }

    /** Fails [op] as `internal` when [body] throws. */
    private inline fun guarded(op: Op, body: () -> Unit) {
        try {
            body()
        } catch (t: Throwable) {
            host.log(1, "${op.method} #${op.requestId} threw: $t")
            // If the op has already completed, this failure is a no-op and the throw is only
            // logged.
            op.fail("internal", t.toString())
        }
    }

    /** Runs a store callback on the host's thread; a throw fails [op] when there is one. */
    private fun onStoreThread(op: Op?, block: () -> Unit) {
        host.post {
            try {
                block()
            } catch (t: Throwable) {
                // The failure must reach the game, not die silently.
                host.log(1, "store callback threw: $t")
                // A callback without an op, such as the purchases listener, only logs the throw.
                op?.fail("internal", t.toString())
            }
        }
    }

    fun initialize(requestId: Long, options: Dictionary) {
        val op = Op("initialize", requestId, INITIALIZE_TIMEOUT_MS, CONNECTION_CODES)
        guarded(op) {
            // Checked before initialized, so a second call during setup fails instead of being
            // queued.
            if (initOp != null) return op.fail("already_in_progress", "initialize is already running")
            if (initialized) return op.succeed(initializePayload())

            // A wrong-typed value fails here, never as a silently empty feature.
            val playPassProductId = when (val raw = options["play_pass_product_id"]) {
                null -> ""
                is String -> raw
                else -> return op.fail("invalid_argument", "play_pass_product_id must be a String")
            }

            // Created before playPassId is assigned, so a failure here leaves the previous id in
            // place.
            val newClient = host.createClient(purchasesListener)
                ?: return op.fail("internal", "no Activity to create the billing client with")
            playPassId = playPassProductId
            // A listener created for an older generation ignores its callbacks.
            generation++
            client = newClient
            initOp = op
            // On a failed setup, discardClient runs from here; it bumps the generation again, so a
            // late callback from the failed client is ignored.
            op.onDone = {
                initOp = null
                // A failed attempt drops its client so initialize can run again.
                if (!initialized) discardClient()
            }
            newClient.startConnection(StateListener(generation))
        }
    }

    private fun initializePayload() = Dictionary().apply {
        put("billing_available", true)
        put("can_make_payments", canMakePayments)
        put("subscriptions_supported", subscriptionsSupported)
        put("storefront_country_code", storefrontCountryCode)
    }

    private inner class StateListener(private val listenerGeneration: Int) : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
            onStoreThread(null) {
                if (listenerGeneration == generation) handleSetupFinished(result)
            }
        }

        override fun onBillingServiceDisconnected() {
            onStoreThread(null) {
                if (listenerGeneration == generation) handleDisconnected()
            }
        }
    }

    private fun handleSetupFinished(result: BillingResult) {
        val connected = result.responseCode == BillingClient.BillingResponseCode.OK
        initOp?.let { op ->
            if (!connected) return op.fail(result)
            // Without a client, the op stays open until its watchdog fails it.
            val current = client ?: return
            initialized = true
            ready = true
            canMakePayments = true
            // Checked once per successful initialize. It decides whether subscription purchases
            // are ever read.
            subscriptionsSupported = current.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode ==
                    BillingClient.BillingResponseCode.OK
            host.log(
                3,
                "billing connected, subscriptions supported: $subscriptionsSupported, play pass id set: ${playPassId.isNotEmpty()}",
            )
            op.succeed(initializePayload())
            // Fetched after the success, so the initialize payload may carry an empty country. A
            // later storefront_changed supplies it.
            fetchStorefront()
            return
        }

        // A reconnect after initialize.
        if (!initialized) return
        if (connected) {
            setReady(true, BillingClient.BillingResponseCode.OK)
            fetchStorefront()
            runWaiters()
        } else {
            host.log(2, "billing reconnect failed: ${result.responseCode} ${result.debugMessage}")
            // The readiness flag is left as it is; only the queued calls fail.
            failWaiters(result)
            return
        }
    }

    private fun handleDisconnected() {
        // No reconnect here: the next store call requests one.
        initOp?.let { op ->
            op.fail("service_disconnected", "billing service disconnected during setup", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
            return
        }
        if (initialized) setReady(false, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
    }

    private fun setReady(value: Boolean, nativeCode: Int) {
        // connection_changed is emitted only on a real change, so the many callers of setReady
        // produce no repeats.
        if (ready == value) return
        ready = value
        host.log(3, "connection_changed connected=$value")
        host.emit(
            "connection_changed",
            Dictionary().apply {
                put("connected", value)
                put("native_code", nativeCode)
            },
            false,
        )
    }

    /** Best effort: failures are only logged. */
    private fun fetchStorefront() {
        val current = client ?: return
        val startedGeneration = generation
        try {
            current.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { result, config ->
                onStoreThread(null) {
                    val countryCode = config?.countryCode.orEmpty()
                    // A result from a client that has since been discarded is ignored.
                    if (startedGeneration == generation && result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // An empty country never replaces a known one, and storefront_changed
                        // fires only on change.
                        if (countryCode.isNotEmpty() && countryCode != storefrontCountryCode) {
                            storefrontCountryCode = countryCode
                            host.log(3, "storefront_changed $countryCode")
                            host.emit(
                                "storefront_changed",
                                Dictionary().apply { put("storefront_country_code", countryCode) },
                                false,
                            )
                        }
                    } else {
                        host.log(3, "billing config not available: ${result.responseCode} ${result.debugMessage}")
                    }
                }
            }
        } catch (t: Throwable) {
            host.log(2, "getBillingConfigAsync failed: $t")
        }
    }

    private fun discardClient() {
        val current = client ?: return
        client = null
        // Bumping the generation makes StateListener and storefront callbacks from the dropped
        // client fall through their generation checks.
        generation++
        ready = false
        canMakePayments = false
        try {
            current.endConnection()
        } catch (t: Throwable) {
            host.log(2, "endConnection failed: $t")
        }
    }

    /** Run [action] now if the client is ready, otherwise once it is or fails. */
    private fun whenConnected(op: Op, action: (BillingClient) -> Unit) {
        if (op.done) return
        val current = client ?: return op.fail("not_initialized", "initialize has not completed")
        if (current.isReady) {
            setReady(true, BillingClient.BillingResponseCode.OK)
            return action(current)
        }
        setReady(false, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
        op.waitingForConnection = true

        val waiter = Waiter(op, action)
        // An op with a watchdog relies on it: with waitingForConnection set, it reports
        // service_disconnected instead of timeout.
        if (!op.hasWatchdog) {
            // An op without a watchdog still may not wait forever for the connection.
            val deadline = Runnable {
                // remove returns false once runWaiters or failWaiters has taken this waiter, so a
                // deadline that fires after the hand-off does nothing.
                if (waiters.remove(waiter)) {
                    op.fail("service_disconnected", "billing service did not connect in time", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                }
            }
            waiter.deadline = deadline
            host.postDelayed(deadline, CONNECT_WAIT_MS)
        }
        waiters.add(waiter)
        requestConnection()
    }

    private fun requestConnection() {
        val current = client ?: return
        // CONNECTING has no branch. The poll rechecks isReady until the connection settles.
        when (current.connectionState) {
            // A connection already in flight finishes by itself; only the idle
            // state needs a (re)start, and a closed client is gone for good.
            BillingClient.ConnectionState.DISCONNECTED -> current.startConnection(StateListener(generation))
            BillingClient.ConnectionState.CONNECTED -> runWaiters()
            BillingClient.ConnectionState.CLOSED -> failWaiters(
                BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    .setDebugMessage("billing client is closed")
                    .build(),
            )
        }
        // Waiters still queued are checked again on a short poll.
        if (!pollScheduled && waiters.isNotEmpty()) {
            pollScheduled = true
            host.postDelayed(connectionPoll, CONNECTION_POLL_MS)
        }
    }

    private fun takeWaiters(): List<Waiter> {
        // The list is copied and cleared before any action runs, because an action can call
        // whenConnected again and add a new waiter. Deadlines are cancelled for every taken
        // waiter, including ones whose op is already done.
        val snapshot = ArrayList(waiters)
        waiters.clear()
        snapshot.forEach { waiter -> waiter.deadline?.let { host.cancel(it) } }
        return snapshot.filter { !it.op.done }
    }

    private fun runWaiters() {
        val current = client ?: return
        takeWaiters().forEach { waiter ->
            waiter.op.waitingForConnection = false
            guarded(waiter.op) { waiter.action(current) }
        }
    }

    private fun failWaiters(result: BillingResult) {
        takeWaiters().forEach { waiter -> waiter.op.fail(result) }
    }

    /**
     * Issue one store call; when the service disconnected under it, retry once
     * after a short delay, so a dead store fails the op instead of looping.
     */
    private fun <T> callStore(
        op: Op,
        call: (BillingClient, (BillingResult, T) -> Unit) -> Unit,
        onResult: (BillingResult, T) -> Unit,
    ) = callStoreAttempt(op, 0, call, onResult)

    private fun <T> callStoreAttempt(
        op: Op,
        attempt: Int,
        call: (BillingClient, (BillingResult, T) -> Unit) -> Unit,
        onResult: (BillingResult, T) -> Unit,
    ) {
        whenConnected(op) { current ->
            call(current) { result, value ->
                onStoreThread(op) {
                    // An answer that arrives after the watchdog or a deadline has already
                    // completed the op is dropped.
                    if (op.done) return@onStoreThread
                    // Only attempt 0 retries. The retry goes through whenConnected again, and a
                    // second SERVICE_DISCONNECTED is handed to onResult like any other answer.
                    if (result.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED && attempt == 0) {
                        setReady(false, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                        host.postDelayed(Runnable { guarded(op) { callStoreAttempt(op, 1, call, onResult) } }, RETRY_DELAY_MS)
                    } else {
                        onResult(result, value)
                    }
                }
            }
        }
    }

    fun queryProducts(requestId: Long, request: Dictionary) {
        val op = Op("query_products", requestId, QUERY_PRODUCTS_TIMEOUT_MS, CONNECTION_CODES)
        guarded(op) {
            if (!initialized) return op.fail("not_initialized", "initialize has not completed")
            val products = request["products"] as? Array<*>
                ?: return op.fail("invalid_argument", "request.products must be an Array")

            // Shape validation happens before any network call: a subscription id
            // on the in-app query would otherwise fail as an opaque store error.
            val ids = ArrayList<Pair<String, String>>()
            val rejectedIds = ArrayList<String>()
            val seen = HashSet<String>()
            for (element in products) {
                val entry = element as? Map<*, *>
                val productId = entry?.get("product_id") as? String
                val type = entry?.get("type") as? String
                if (productId == null || type == null || type !in StoreMapping.CATALOGUE_TYPES) {
                    return op.fail(
                        "invalid_argument",
                        "products must hold {product_id: String, type: consumable|non_consumable|subscription}",
                    )
                }
                // Empty and reserved ids are reported in rejected_ids instead of failing the whole
                // call.
                if (productId.isEmpty() || isReservedId(productId)) {
                    rejectedIds.add(productId)
                } else if (seen.add(productId)) {
                    ids.add(productId to type)
                }
            }

            // A product type with no requested items is not queried.
            val groups = listOf("inapp", "subs").map { playType ->
                ProductGroup(playType, ids.filter { (_, type) -> StoreMapping.playProductType(type) == playType })
            }.filter { it.items.isNotEmpty() }

            if (groups.isEmpty()) return completeProductQuery(op, ids, rejectedIds, groups)

            // Each group's callback decrements this on the store thread. The query completes when
            // the last group has answered, e.g. 2 groups, inapp then subs, complete on the subs
            // answer.
            var pending = groups.size
            for (group in groups) {
                val params = QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        group.items.map { (productId, _) ->
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(group.playType)
                                .build()
                        },
                    )
                    .build()
                callStore<QueryProductDetailsResult?>(op, { c, answer -> c.queryProductDetailsAsync(params) { r, v -> answer(r, v) } }) { result, value ->
                    group.result = result
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        value?.productDetailsList?.forEach { group.found[it.productId] = it }
                        // Purely diagnostic: the absence itself is the signal.
                        value?.unfetchedProductList?.forEach { unfetched ->
                            host.log(3, "product not returned by Play: ${unfetched.productId} status ${unfetched.statusCode}")
                        }
                    }
                    if (--pending == 0) completeProductQuery(op, ids, rejectedIds, groups)
                }
            }
        }
    }

    private fun completeProductQuery(
        op: Op,
        requested: List<Pair<String, String>>,
        rejected: List<String>,
        groups: List<ProductGroup>,
    ) {
        // A group counts as failed when its result is missing as well as when it is not OK.
        val failed = groups.filter { it.result?.responseCode != BillingClient.BillingResponseCode.OK }

        // Every queried type failed: the call fails with the first store answer.
        if (groups.isNotEmpty() && failed.size == groups.size) {
            val first = failed[0].result ?: return op.fail("internal", "product query ended without a result")
            return op.fail(first)
        }

        val found = HashMap<String, ProductDetails>()
        for (group in groups) found.putAll(group.found)

        val productInfo = ArrayList<Dictionary>()
        val unavailableIds = ArrayList<String>()
        for ((productId, catalogueType) in requested) {
            val details = found[productId]
            val info = details?.let { StoreMapping.productDictionary(it, catalogueType) }
            if (details != null && info != null) {
                catalogue[productId] = CachedProduct(details, catalogueType)
                productInfo.add(info)
            } else {
                unavailableIds.add(productId)
            }
        }

        op.succeed(Dictionary().apply {
            put("products", productInfo.toTypedArray<Any>())
            put("unavailable_ids", unavailableIds.toTypedArray())
            put("rejected_ids", rejected.toTypedArray())
            failed.firstOrNull()?.result
                ?.let { put("partial_error_code", StoreMapping.errorCode(it.responseCode)) }
        })
    }

    // ---- Purchase ----

    fun purchase(requestId: Long, productId: String, options: Dictionary) {
        // No watchdog: the flow is open exactly as long as the user takes, and a
        // deadline here could only ever contradict them.
        val op = Op("purchase", requestId, 0)
        op.echo("product_id", productId)
        // Failures report `failed` unless a more specific state is given.
        op.failState = "failed"

        guarded(op) {
            if (!initialized) return op.fail("not_initialized", "initialize has not completed")
            // Only one purchase flow at a time.
            if (flow != null) return op.fail("already_in_progress", "a purchase flow is open")
            if (isReservedId(productId)) {
                return op.fail("invalid_argument", "'$productId' is the reserved Play Pass product")
            }
            // The catalogue cache is the only place that holds the ProductDetails
            // object a sheet launch requires.
            val cached = catalogue[productId] ?: return op.fail("product_not_loaded", "query_products has not returned '$productId'")

            // A wrong-typed option is rejected here rather than becoming a purchase
            // without the feature the game believed it was buying into.
            for (key in PURCHASE_OPTION_KEYS) {
                val raw = options[key]
                if (raw != null && raw !is String) return op.fail("invalid_argument", "option $key must be a String")
            }

            val started = Flow(op, productId, cached)
            flow = started
            // The flow is cleared only if it is still this one, and the grace and recovery timers
            // are cancelled.
            op.onDone = {
                started.resumeCheck?.let { host.cancel(it) }
                started.recoveryTimeout?.let { host.cancel(it) }
                if (flow === started) flow = null
            }
            launchFlow(started, options, 0)
        }
    }

    private fun launchFlow(started: Flow, options: Dictionary, attempt: Int) {
        val op = started.op
        whenConnected(op) { current ->
            val details = started.product.details
            val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
            val isSubscription = started.product.catalogueType == "subscription"
            // Without an offer token from the game, a subscription uses its first offer.
            val offerToken = if (isSubscription) {
                (options["offer_token"] as? String)?.takeIf { it.isNotEmpty() }
                    ?: details.subscriptionOfferDetails?.firstOrNull()?.offerToken
            } else {
                details.oneTimePurchaseOfferDetails?.offerToken
            }
            // When no offer token is found, none is set on the params.
            if (!offerToken.isNullOrEmpty()) productParams.setOfferToken(offerToken)

            val builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productParams.build()))
            val obfuscatedAccountId = options["obfuscated_account_id"] as? String
            if (!obfuscatedAccountId.isNullOrEmpty()) builder.setObfuscatedAccountId(obfuscatedAccountId)

            // A null result means the host had no Activity to launch on.
            val result = host.launchBillingFlow(current, builder.build())
                ?: return@whenConnected op.fail("internal", "no Activity to show the purchase sheet on")

            when (result.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // Until this point, handlePurchasesUpdated treats the flow as absent.
                    started.launched = true
                    host.log(3, "purchase #${op.requestId} sheet launched for ${started.productId}")
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                    // One more attempt once the connection is back.
                    if (attempt == 0) {
                        setReady(false, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                        host.postDelayed(Runnable { guarded(op) { launchFlow(started, options, 1) } }, RETRY_DELAY_MS)
                    } else {
                        op.fail(result, StoreMapping.flowState(result.responseCode))
                    }
                else -> op.fail(result, StoreMapping.flowState(result.responseCode))
            }
        }
    }

    private fun handlePurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // A flow that has not launched or has already completed gets no listener results.
        val active = flow.takeIf { it != null && it.launched && !it.op.done }

        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            if (active != null) return active.op.fail(result, StoreMapping.flowState(result.responseCode))
            // No open flow: only logged.
            return host.log(3, "purchases updated without a flow: ${result.responseCode} ${result.debugMessage}")
        }

        var flowResult: Purchase? = null
        // Only the first purchase that names the flow's product and has a mapped state completes
        // the flow. Any further purchases, including a second match, go out as ordinary updates.
        for (purchase in purchases ?: emptyList()) {
            if (active != null && flowResult == null && active.productId in purchase.products &&
                StoreMapping.purchaseState(purchase) != null
            ) {
                flowResult = purchase
            } else {
                deliverUpdate(purchase)
            }
        }

        if (active == null) return

        if (flowResult != null) {
            completeFlow(active, flowResult)
        } else if (purchases.isNullOrEmpty()) {
            // An OK result without purchases: ask the store what the user owns.
            recoverFlow(active)
        }
    }

    /** Finish the open purchase with the purchase the store handed back with the result. */
    private fun completeFlow(active: Flow, purchase: Purchase) {
        val storeType = StoreMapping.storeType(StoreMapping.playProductType(active.product.catalogueType))
        val payload = StoreMapping.purchaseDictionary(purchase, "purchase", storeType)
            ?: return active.op.fail("internal", "the store returned a purchase without a product or state")

        // Remembered before the completion is emitted.
        remember(purchase, storeType)
        host.log(3, "purchase_updated source=purchase product=${active.productId} state=${payload["state"]}")
        // The purchase_updated event goes out before the purchase op's own completion.
        host.emit("purchase_updated", payload, true)

        active.op.succeed(Dictionary().apply {
            put("state", StoreMapping.purchaseState(purchase))
            put("transaction_ref", purchase.purchaseToken)
        })
    }

    /** A server-delivered update. [remember] runs before the emit. */
    private fun deliverUpdate(purchase: Purchase) {
        // Play Pass purchases are never emitted as updates.
        if (isReserved(purchase)) return // Play Pass purchases are handled by queryPlayPass
        // The type comes from what was seen for the token, then from the catalogue entry of the
        // first product, and otherwise falls back to one_time.
        val storeType = known[purchase.purchaseToken]?.storeType
            ?: purchase.products.firstOrNull()?.let { catalogue[it] }
                ?.let { StoreMapping.storeType(StoreMapping.playProductType(it.catalogueType)) }
            ?: "one_time"
        val payload = StoreMapping.purchaseDictionary(purchase, "update", storeType)
        if (payload == null) {
            // No Play state means nothing a game could ever act on. Worth recording:
            // it is also the only place an unmapped state would otherwise surface.
            host.log(2, "purchase update without a product or with an unknown state ignored")
            return
        }
        remember(purchase, storeType)
        // Before startPurchaseUpdates, updates are held in arrival order.
        val held = !liveUpdates
        host.log(3, "purchase_updated source=update product=${payload["product_id"]} state=${payload["state"]} held=$held")
        if (held) heldUpdates.add(payload) else host.emit("purchase_updated", payload, true)
    }

    fun startPurchaseUpdates() {
        if (liveUpdates) return
        liveUpdates = true
        // The held list is copied and cleared before emitting, so an emit that leads to a new
        // update does not disturb the loop.
        val backlog = ArrayList(heldUpdates)
        heldUpdates.clear()
        host.log(3, "purchase updates live, ${backlog.size} held update(s) released")
        backlog.forEach { host.emit("purchase_updated", it, true) }
    }

    // ---- Lifecycle ----

    /**
     * Called on resume. When the purchase sheet was open across a pause and the
     * flow is still unanswered after a grace period, the store is asked directly.
     */
    fun onResume() {
        // Only a sheet that was open across a pause gets a resume check. A resume without a pause
        // does nothing.
        val active = flow.takeIf { it != null && it.launched && it.pausedSinceLaunch && !it.op.done } ?: return
        active.pausedSinceLaunch = false
        active.resumeCheck?.let { host.cancel(it) }
        val check = Runnable {
            // By the time the grace period ends, the flow may have completed or been replaced.
            if (flow === active && !active.op.done) recoverFlow(active)
        }
        active.resumeCheck = check
        host.postDelayed(check, RESUME_GRACE_MS)
    }

    fun onPause() {
        flow.takeIf { it != null && it.launched }?.pausedSinceLaunch = true
    }

    /** Ask the store what the user owns when the sheet closed without a listener result. */
    private fun recoverFlow(active: Flow) {
        // onResume's check and an empty OK listener result can both lead here; this flag stops a
        // second query while one is running.
        if (active.recovering) return
        active.recovering = true
        host.log(2, "purchase #${active.op.requestId}: no listener result, asking the store")
        val op = active.op
        // The purchase op has no watchdog, so this deadline bounds the recovery query. onDone
        // cancels it.
        val deadline = Runnable { op.fail("timeout", "no answer from the store about the closed purchase sheet") }
        active.recoveryTimeout = deadline
        host.postDelayed(deadline, QUERY_PURCHASES_TIMEOUT_MS)
        queryOwned(op, StoreMapping.playProductType(active.product.catalogueType)) { result, owned ->
            active.recovering = false
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryOwned op.fail(result, state = "failed")
            val match = owned.firstOrNull {
                // An already acknowledged purchase of the same product is treated as an older one,
                // not as the result of this sheet.
                active.productId in it.products && !it.isAcknowledged && StoreMapping.purchaseState(it) != null
            }
            if (match != null) {
                completeFlow(active, match)
            } else {
                // The safe direction: a false "succeeded" would grant content for
                // a purchase that may not exist.
                op.fail("user_cancelled", "the purchase sheet closed without a result", state = "cancelled")
            }
        }
    }

    // ---- Finish ----

    fun finishPurchase(requestId: Long, transactionRef: String, consume: Boolean) {
        val op = Op("finish_purchase", requestId, FINISH_TIMEOUT_MS)
        op.echo("transaction_ref", transactionRef)
        guarded(op) {
            if (!initialized) return op.fail("not_initialized", "initialize has not completed")
            if (transactionRef.isEmpty()) return op.fail("invalid_argument", "transaction_ref is empty")
            val knownPurchase = known[transactionRef]
            // A pending state known locally fails without a store call. Unknown tokens go straight
            // to the store.
            if (knownPurchase != null && knownPurchase.pending) return op.fail("pending", "the purchase is still pending")

            if (consume) {
                val params = ConsumeParams.newBuilder().setPurchaseToken(transactionRef).build()
                return callStore<Unit>(op, { c, answer -> c.consumeAsync(params) { r, _ -> answer(r, Unit) } }) { result, _ ->
                    when (result.responseCode) {
                        // ITEM_NOT_OWNED counts as success, because the token is already consumed
                        // or is gone.
                        BillingClient.BillingResponseCode.OK, BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                            known.remove(transactionRef)
                            op.succeed()
                        }
                        else -> op.fail(result)
                    }
                }
            }

            // An acknowledgement recorded locally succeeds without a store call.
            if (knownPurchase != null && knownPurchase.acknowledged) return op.succeed()
            acknowledge(op, transactionRef) { result ->
                when (result.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        known[transactionRef]?.acknowledged = true
                        op.succeed()
                    }
                    // Check the owned purchases for an acknowledgement already in place.
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> confirmAcknowledged(op, transactionRef, result)
                    else -> op.fail(result)
                }
            }
        }
    }

    private fun acknowledge(op: Op, token: String, onResult: (BillingResult) -> Unit) {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
        callStore<Unit>(op, { c, answer -> c.acknowledgePurchase(params) { r -> answer(r, Unit) } }) { result, _ -> onResult(result) }
    }

    private fun confirmAcknowledged(op: Op, token: String, original: BillingResult) {
        queryOwned(op, "inapp") { result, inapp ->
            val match = inapp.firstOrNull { it.purchaseToken == token }
            // Subscriptions are read only when the in-app read succeeded, found nothing, and
            // subscriptions are supported. A failed in-app read resolves as no match.
            if (match == null && result.responseCode == BillingClient.BillingResponseCode.OK && subscriptionsSupported) {
                // The subscription read's result code is not checked; only its list is used.
                queryOwned(op, "subs") { _, subs -> finishConfirm(op, subs.firstOrNull { it.purchaseToken == token }, original) }
            } else {
                finishConfirm(op, match, original)
            }
        }
    }

    private fun finishConfirm(op: Op, match: Purchase?, original: BillingResult) {
        when {
            // No match reports item_not_owned with the native code of the original acknowledge
            // failure.
            match == null -> op.fail("item_not_owned", original.debugMessage ?: "", original.responseCode)
            match.purchaseState == Purchase.PurchaseState.PENDING ->
                op.fail("pending", "the purchase is still pending")
            match.isAcknowledged -> {
                known[match.purchaseToken]?.acknowledged = true
                op.succeed()
            }
            else -> op.fail(original)
        }
    }

    // ---- Ownership queries ----

    fun queryPurchases(requestId: Long) {
        val op = Op("query_purchases", requestId, QUERY_PURCHASES_TIMEOUT_MS, CONNECTION_CODES)
        guarded(op) {
            if (!initialized) return op.fail("not_initialized", "initialize has not completed")
            queryOwned(op, "inapp") { inappResult, inapp ->
                if (inappResult.responseCode != BillingClient.BillingResponseCode.OK) return@queryOwned op.fail(inappResult)
                if (!subscriptionsSupported) return@queryOwned completePurchaseQuery(op, inapp, emptyList())
                queryOwned(op, "subs") { subsResult, subs ->
                    // A failed subscription read must be an error: answering with
                    // in-app purchases alone would drop the subscriptions.
                    if (subsResult.responseCode != BillingClient.BillingResponseCode.OK) return@queryOwned op.fail(subsResult)
                    completePurchaseQuery(op, inapp, subs)
                }
            }
        }
    }

    private fun completePurchaseQuery(op: Op, inapp: List<Purchase>, subs: List<Purchase>) {
        val purchases = ArrayList<Dictionary>()
        // In-app purchases map to one_time and subscriptions to subscription.
        for ((owned, storeType) in listOf(inapp to "one_time", subs to "subscription")) {
            for (purchase in owned) {
                if (isReserved(purchase)) continue
                val info = StoreMapping.purchaseDictionary(purchase, "query", storeType) ?: continue
                remember(purchase, storeType)
                purchases.add(info)
            }
        }
        // Android reports no unverified purchases.
        op.succeed(Dictionary().apply {
            put("purchases", purchases.toTypedArray<Any>())
            put("unverified_count", 0L)
        })
    }

    private fun queryOwned(op: Op, playType: String, onResult: (BillingResult, List<Purchase>) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(playType).build()
        // The store's list is copied into an ArrayList before the callback is passed it.
        callStore<List<Purchase>?>(op, { c, answer -> c.queryPurchasesAsync(params) { r, list -> answer(r, ArrayList(list)) } }) { result, list ->
            onResult(result, list.orEmpty())
        }
    }

    /** Not supported on Android. */
    fun syncPurchases(requestId: Long) =
        Op("sync_purchases", requestId, 0).fail("unsupported", "sync_purchases exists on iOS only")

    // ---- Play Pass ----

    fun queryPlayPass(requestId: Long) {
        // not_configured is allowed in addition to the connection codes, so it is not turned into
        // internal.
        val op = Op("query_play_pass", requestId, PLAY_PASS_TIMEOUT_MS, CONNECTION_CODES + "not_configured")
        guarded(op) {
            if (!initialized) return op.fail("not_initialized", "initialize has not completed")
            if (playPassId.isEmpty()) return op.fail("not_configured", "initialize was called without play_pass_product_id")

            queryOwned(op, "inapp") { result, owned ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryOwned op.fail(result)
                val passes = owned.filter {
                    // A pending pass does not count as active.
                    it.purchaseState == Purchase.PurchaseState.PURCHASED && playPassId in it.products
                }
                val unacknowledged = passes.firstOrNull { !it.isAcknowledged }
                fun payload(isActive: Boolean, acknowledgedNow: Boolean, acknowledgeFailed: Boolean) =
                    Dictionary().apply {
                        put("is_active", isActive)
                        put("acknowledged_now", acknowledgedNow)
                        put("acknowledge_failed", acknowledgeFailed)
                    }
                if (unacknowledged == null) return@queryOwned op.succeed(payload(passes.isNotEmpty(), false, false))
                acknowledge(op, unacknowledged.purchaseToken) { outcome ->
                    val ok = outcome.responseCode == 0
                    host.log(
                        if (ok) 3 else 2,
                        "Play Pass acknowledge: ${outcome.responseCode} ${outcome.debugMessage}",
                    )
                    // A failed acknowledge still reports the pass as active, with
                    // acknowledge_failed set.
                    op.succeed(payload(true, ok, !ok))
                }
            }
        }
    }

    // ---- Lifecycle ----

    /** Ends the billing client. */
    fun destroy() {
        discardClient()
    }

    // ---- Reserved-id guard ----

    /** The reserved Play Pass product is never offered for sale. */
    private fun isReservedId(productId: String) = playPassId.isNotEmpty() && productId == playPassId

    private fun isReserved(purchase: Purchase) = playPassId.isNotEmpty() && playPassId in purchase.products

    private fun remember(purchase: Purchase, storeType: String) {
        // A later sighting of the same token replaces the earlier record.
        known[purchase.purchaseToken] = KnownPurchase(
            storeType = storeType,
            pending = purchase.purchaseState == Purchase.PurchaseState.PENDING,
            acknowledged = purchase.isAcknowledged,
        )
    }
}
