// The tests' paid switch for the Play Billing stand-in (test code only): install() makes the
// stand-in build this client, which takes payments (purchased or pending), keeps what the user
// owns, acknowledges and consumes it, and answers a store call with a code given by the test,
// or not at all.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient.BillingResponseCode.DEVELOPER_ERROR
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
import java.util.function.BiFunction
import org.json.JSONArray
import org.json.JSONObject

class PaidPlay private constructor(context: Context, listener: PurchasesUpdatedListener) : PlayStandIn(context, listener) {
	companion object {
		/** In [next]: the call is never answered. */
		const val SILENT = Int.MIN_VALUE

		/** The client built last. */
		lateinit var current: PaidPlay

		fun install(setup: PaidPlay.() -> Unit = {}) {
			BillingClient.testClients = BiFunction { c, l -> PaidPlay(c, l).apply(setup).also { current = it } }
		}

		fun uninstall() {
			BillingClient.testClients = null
		}
	}

	/** Codes the next store calls answer with, in order, in place of their own answer. */
	val next = ArrayDeque<Int>()

	/** The state a purchase sheet ends in. */
	var sheetState = PURCHASED

	/** Whether startConnection connects. */
	var connects = true

	/** Owned purchases by token, with their product type. */
	private val owned = LinkedHashMap<String, Pair<String, Purchase>>()

	fun own(productId: String, type: String, state: Int = PURCHASED, acknowledged: Boolean = false): Purchase {
		val token = "token-${owned.size + 1}-$productId"
		val json = JSONObject().put("productIds", JSONArray().put(productId)).put("purchaseToken", token)
			.put("orderId", "GPA.$token").put("purchaseTime", 1_700_000_000_000L).put("quantity", 1)
			.put("purchaseState", state).put("acknowledged", acknowledged)
		return Purchase(json.toString(), "signature").also { owned[token] = type to it }
	}

	fun owned(token: String): Purchase? = owned[token]?.second

	/** Acknowledges [token] on Play's side. */
	fun acknowledge(token: String) {
		val (type, p) = owned.getValue(token)
		owned[token] = type to Purchase(JSONObject(p.originalJson).put("acknowledged", true).toString(), p.signature)
	}

	/** The service connection drops. */
	fun drop() {
		state = BillingClient.ConnectionState.DISCONNECTED
		stateListener.onBillingServiceDisconnected()
	}

	/** Play sends an update outside any purchase sheet. */
	fun deliver(p: Purchase) = purchasesListener.onPurchasesUpdated(result(OK, ""), listOf(p))

	override fun startConnection(listener: BillingClientStateListener) {
		if (connects) super.startConnection(listener) else stateListener = listener
	}

	override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
		next.removeFirstOrNull()?.let { return result(if (it == SILENT) OK else it, "") }
		val details = params.productDetailsParamsList[0].productDetails
		purchasesListener.onPurchasesUpdated(result(OK, ""), listOf(own(details.productId, details.productType, sheetState)))
		return result(OK, "")
	}

	override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
		val p = owned(params.purchaseToken)
		val code = next.removeFirstOrNull()
			?: if (p == null || p.isAcknowledged || p.purchaseState != PURCHASED) DEVELOPER_ERROR else OK
		if (code == OK && p != null) acknowledge(params.purchaseToken)
		if (code != SILENT) listener.onAcknowledgePurchaseResponse(result(code, ""))
	}

	override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
		val p = owned(params.purchaseToken)
		val code = next.removeFirstOrNull()
			?: if (p == null) ITEM_NOT_OWNED else if (p.purchaseState != PURCHASED) DEVELOPER_ERROR else OK
		if (code == OK) owned.remove(params.purchaseToken)
		if (code != SILENT) listener.onConsumeResponse(result(code, ""), params.purchaseToken)
	}

	override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
		val code = next.removeFirstOrNull() ?: OK
		if (code == SILENT) return
		val list = if (code == OK) owned.values.filter { it.first == params.productType }.map { it.second } else emptyList()
		listener.onQueryPurchasesResponse(result(code, ""), list)
	}
}
