/*
 * Runs the AlfredStore plugin over PaidPlay, the tests' paid billing, to check purchase,
 * acknowledge and consume, restore, Play Pass, error-code mapping, the retry after a lost service,
 * and the watchdogs that end unanswered calls. PaidPlay.install switches billing to its paid mode
 * for each test, and uninstall puts it back afterwards. Tests steer billing in three ways: they
 * queue response codes in play.next, which calls take in order; they add owned purchases with
 * play.own; and they move the main looper's clock with later() to cross retry delays and timeouts.
 */
package com.cydanix.alfred.store

import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode as Code
import com.android.billingclient.api.PaidPlay
import com.android.billingclient.api.Purchase.PurchaseState
import com.cydanix.alfred.example.GodotHost
import java.time.Duration
import org.godotengine.godot.Dictionary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The store's paid paths, error mapping, retry and watchdogs, over the tests' paid switch. */
@RunWith(RobolectricTestRunner::class)
class StorePaidTest {
	private lateinit var host: GodotHost
	/**
	 * A getter, not a stored value, so it follows PaidPlay.current after a test installs a new
	 * one.
	 */
	private val play get() = PaidPlay.current

	private fun store(line: String) = host.line("AlfredStore $line")

	private fun done(method: String) = host.last("${method}_completed")!!

	/**
	 * Advances Robolectric's main-looper clock by ms and runs every task that falls due;
	 * later(499) then later(1) shows a delay landing exactly at 500 ms.
	 */
	private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	/**
	 * Initializes, then loads one consumable and one subscription so purchase jobs find them.
	 */
	private fun start(options: String = "{}") {
		store("initialize 1, $options")
		store(
			"query_products 2, {\"products\": [{\"product_id\": \"coins_100\", \"type\": \"consumable\"}, " +
				"{\"product_id\": \"vip_monthly\", \"type\": \"subscription\"}]}",
		)
	}

	@Before
	fun paid() {
		PaidPlay.install()
		host = GodotHost.start()
		store("attach {}")
	}

	@After
	fun unpaid() = PaidPlay.uninstall()

	@Test
	fun purchaseAcknowledgeConsume() {
		start()
		store("purchase 3, \"coins_100\", {}")
		val names = host.events().map { it.name }
		// The update event comes before the completion, so a listener sees the purchase before its
		// job ends.
		assertEquals(listOf("purchase_updated", "purchase_completed"), names.takeLast(2))
		val bought = done("purchase")
		assertEquals("purchased", bought["state"])
		assertEquals("purchase", host.last("purchase_updated")!!["source"])
		val ref = bought["transaction_ref"] as String
		// Without consume, finish_purchase only acknowledges: the purchase stays owned, now
		// acknowledged.
		store("finish_purchase 4, \"$ref\", false")
		assertEquals(true, done("finish_purchase")["ok"])
		assertTrue(play.owned(ref)!!.isAcknowledged)
		// Consuming removes the purchase from what play owns.
		store("finish_purchase 5, \"$ref\", true")
		assertNull(play.owned(ref))
		// Consumed already: ITEM_NOT_OWNED counts as done.
		store("finish_purchase 6, \"$ref\", true")
		assertEquals(true, done("finish_purchase")["ok"])

		// Every later sheet in this test now ends pending.
		play.sheetState = PurchaseState.PENDING
		store("purchase 7, \"vip_monthly\", {}")
		val pending = done("purchase")
		assertEquals("pending", pending["state"])
		assertEquals("subscription", host.last("purchase_updated")!!["store_type"])
		// A pending purchase is not consumed; the job fails with pending and the purchase stays
		// owned.
		store("finish_purchase 8, \"${pending["transaction_ref"]}\", true")
		assertEquals("pending", done("finish_purchase")["error_code"])
		assertTrue(play.owned(pending["transaction_ref"] as String) != null)
	}

	@Test
	fun acknowledgeDeveloperErrorIsConfirmedFromOwnedPurchases() {
		start()
		store("purchase 3, \"vip_monthly\", {}")
		val ref = done("purchase")["transaction_ref"] as String
		// Acknowledged directly in play first, yet finish_purchase below must still end ok.
		play.acknowledge(ref)
		store("finish_purchase 4, \"$ref\", false")
		assertEquals(true, done("finish_purchase")["ok"])
		// An owned but pending purchase makes the acknowledge fail with pending.
		val pending = play.own("coins_100", "inapp", PurchaseState.PENDING).purchaseToken
		store("finish_purchase 5, \"$pending\", false")
		assertEquals("pending", done("finish_purchase")["error_code"])
		val unacknowledged = play.own("coins_100", "inapp").purchaseToken
		// Injected on an unacknowledged owned purchase, DEVELOPER_ERROR stays developer_error and
		// is reported as native code 5.
		play.next.add(Code.DEVELOPER_ERROR)
		store("finish_purchase 6, \"$unacknowledged\", false")
		val failed = done("finish_purchase")
		assertEquals("developer_error", failed["error_code"])
		assertEquals(5, failed["native_code"])
	}

	@Test
	fun restoreListsOwnedPurchasesAndHeldUpdates() {
		start("{\"play_pass_product_id\": \"pass\"}")
		// pass is the Play Pass product set at start, so the restored list below leaves it out;
		// inapp maps to one_time and subs to subscription.
		play.own("remove_ads", "inapp", acknowledged = true)
		play.own("vip_monthly", "subs")
		play.own("pass", "inapp")
		store("query_purchases 3")
		val listed = (done("query_purchases")["purchases"] as Array<*>).map { it as Dictionary }
		assertEquals(listOf("remove_ads", "vip_monthly"), listed.map { it["product_id"] })
		assertEquals(listOf("one_time", "subscription"), listed.map { it["store_type"] })
		assertEquals(listOf("query", "query"), listed.map { it["source"] })

		// Delivered before start_purchase_updates, the update is held: idling the looper emits
		// nothing until updates are started.
		play.deliver(play.own("coins_100", "inapp"))
		host.idle()
		assertNull(host.last("purchase_updated"))
		store("start_purchase_updates")
		assertEquals("update", host.last("purchase_updated")!!["source"])
	}

	@Test
	fun playPassIsAcknowledgedWhenFound() {
		start("{\"play_pass_product_id\": \"pass\"}")
		store("query_play_pass 3")
		assertEquals(false, done("query_play_pass")["is_active"])
		val pass = play.own("pass", "inapp").purchaseToken
		store("query_play_pass 4")
		val first = done("query_play_pass")
		// An owned, unacknowledged pass reads as active and is acknowledged by this very query.
		assertEquals(listOf(true, true, false), listOf(first["is_active"], first["acknowledged_now"], first["acknowledge_failed"]))
		assertTrue(play.owned(pass)!!.isAcknowledged)
		store("query_play_pass 5")
		assertEquals(false, done("query_play_pass")["acknowledged_now"])
		play.own("pass", "inapp")
		// OK answers the owned-purchase lookup and ERROR the acknowledge, so the pass is active
		// but acknowledge_failed is set.
		play.next.addAll(listOf(Code.OK, Code.ERROR))
		store("query_play_pass 6")
		val failed = done("query_play_pass")
		assertEquals(listOf(true, false, true), listOf(failed["is_active"], failed["acknowledged_now"], failed["acknowledge_failed"]))
	}

	@Test
	fun errorCodesMapToTheWire() {
		start()
		// Maps each billing response code to its wire error_code; 99 is none of the listed codes
		// and falls to store_error.
		val wire = mapOf(
			Code.USER_CANCELED to "user_cancelled", Code.SERVICE_UNAVAILABLE to "service_unavailable",
			Code.BILLING_UNAVAILABLE to "billing_unavailable", Code.ITEM_UNAVAILABLE to "item_unavailable",
			Code.DEVELOPER_ERROR to "developer_error", Code.ERROR to "store_error",
			Code.ITEM_ALREADY_OWNED to "item_already_owned", Code.NETWORK_ERROR to "network",
			Code.FEATURE_NOT_SUPPORTED to "unsupported", Code.SERVICE_TIMEOUT to "timeout", 99 to "store_error",
		)
		for ((code, name) in wire) {
			play.next.add(code)
			// A consume reports each injected code under its wire name, with the raw code in
			// native_code.
			store("finish_purchase 3, \"token\", true")
			assertEquals(name, done("finish_purchase")["error_code"])
			assertEquals(code, done("finish_purchase")["native_code"])
		}
		// Calls that may only fail on the connection report other store codes as internal.
		play.next.add(Code.ITEM_UNAVAILABLE)
		store("query_purchases 4")
		assertEquals("internal", done("query_purchases")["error_code"])
		// The sheet's own outcomes give their states.
		for ((code, state) in listOf(Code.ITEM_ALREADY_OWNED to "already_owned", Code.USER_CANCELED to "cancelled", Code.ERROR to "failed")) {
			play.next.add(code)
			// Request id 5 is reused each round; done() reads the newest.
			store("purchase 5, \"coins_100\", {}")
			assertEquals(state, done("purchase")["state"])
		}
	}

	@Test
	fun serviceDisconnectedIsRetriedOnce() {
		start()
		// The first disconnect emits connection_changed false at once and schedules one retry 500
		// ms later.
		play.next.add(Code.SERVICE_DISCONNECTED)
		store("query_purchases 3")
		assertEquals(listOf(false), host.events("connection_changed").map { it.payload["connected"] })
		later(499)
		assertNull(host.last("query_purchases_completed"))
		later(1)
		assertEquals(true, done("query_purchases")["ok"])
		assertEquals(listOf(false, true), host.events("connection_changed").map { it.payload["connected"] })

		// The retry takes the second disconnect and the job fails; the ERROR left in the queue
		// shows that no third attempt was made.
		play.next.addAll(listOf(Code.SERVICE_DISCONNECTED, Code.SERVICE_DISCONNECTED, Code.ERROR))
		store("query_purchases 4")
		later(500)
		assertEquals("service_disconnected", done("query_purchases")["error_code"])
		assertEquals(listOf(Code.ERROR), play.next.toList())
		play.next.clear()

		// Purchases get the same single retry.
		play.next.add(Code.SERVICE_DISCONNECTED)
		store("purchase 5, \"coins_100\", {}")
		later(500)
		assertEquals("purchased", done("purchase")["state"])
	}

	@Test
	fun watchdogsEndUnansweredCalls() {
		// Connections never answer here, so initialize ends by its watchdog: still open at 14 999
		// ms, timed out at 15 000.
		PaidPlay.install { connects = false }
		store("initialize 1, {}")
		later(14_999)
		assertNull(host.last("initialize_completed"))
		later(1)
		assertEquals("timeout", done("initialize")["error_code"])
		// Installs a fresh PaidPlay that connects; play now reads this instance.
		PaidPlay.install()
		start()
		assertEquals(true, done("initialize")["ok"])

		// SILENT leaves the call unanswered, so the job is ended as timeout within 20 s.
		play.next.add(PaidPlay.SILENT)
		store("query_purchases 3")
		later(20_000)
		assertEquals("timeout", done("query_purchases")["error_code"])

		// Dropping the connection while reconnects fail reports connected false with native_code
		// -1.
		play.connects = false
		play.drop()
		host.idle()
		assertEquals(listOf(false, -1), host.last("connection_changed")!!.let { listOf(it["connected"], it["native_code"]) })
		// Both jobs wait on the connection: the purchase fails by 15 s and the query by 20 s, each
		// as service_disconnected.
		store("query_purchases 4")
		store("purchase 5, \"coins_100\", {}")
		later(15_000)
		val purchase = done("purchase")
		assertEquals(listOf("service_disconnected", -1), listOf(purchase["error_code"], purchase["native_code"]))
		later(5_000)
		assertEquals("service_disconnected", done("query_purchases")["error_code"])

		// Once connects is true again, the next job reconnects and connection_changed reports
		// true.
		play.connects = true
		store("query_purchases 6")
		assertEquals(true, done("query_purchases")["ok"])
		assertEquals(true, host.last("connection_changed")!!["connected"])
	}

	@Test
	fun recoveryAsksPlayWhenTheSheetNeverAnswers() {
		start()
		// With the sheet silent, the plugin waits 5 s after the host resumes, then asks play what
		// is owned; nothing is found, so the purchase ends cancelled.
		play.next.add(PaidPlay.SILENT)
		store("purchase 3, \"coins_100\", {}")
		host.line("pause")
		host.line("resume")
		later(4_999)
		assertNull(host.last("purchase_completed"))
		later(1)
		assertEquals("cancelled", done("purchase")["state"])

		play.next.add(PaidPlay.SILENT)
		store("purchase 4, \"coins_100\", {}")
		// The purchase goes through in play while the sheet stays silent, so the check after
		// resume ends the job as purchased with this token.
		val paid = play.own("coins_100", "inapp").purchaseToken
		host.line("pause")
		host.line("resume")
		later(5_000)
		assertEquals(listOf("purchased", paid), done("purchase").let { listOf(it["state"], it["transaction_ref"]) })
	}
}
