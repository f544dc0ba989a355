/*
 * Drives the AlfredStore plugin through a Godot test host on Robolectric, with billing in its
 * unpaid mode, where nothing is owned. Each job goes in as a command line carrying a request id.
 * Its result is read back from the host's newest "<method>_completed" event, whose payload echoes
 * that id; direct methods are read with host.call instead. Catalogue and purchase jobs need
 * initialize first, and purchase also needs its product loaded by query_products.
 */
package com.cydanix.alfred.store

import com.cydanix.alfred.example.GodotHost
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store jobs through the plugin, over the unpaid Play Billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class AlfredStorePluginTest {
	private lateinit var host: GodotHost

	/**
	 * Prefixes the plugin name so the host runs the line as one call on AlfredStore; the first
	 * argument of every job is its request id.
	 */
	private fun store(line: String) = host.line("AlfredStore $line")

	/**
	 * Reads the newest completion event of that job; the !! fails the test when none was emitted.
	 */
	private fun done(method: String) = host.last("${method}_completed")!!

	@Before
	fun attach() {
		host = GodotHost.start()
		store("attach {}")
	}

	@Test
	fun attachNamesPlayBilling() {
		// attach answers directly with a Dictionary rather than through a completion event, giving
		// the Play Billing version and the contract number.
		val reply = host.call("AlfredStore", "attach", Dictionary()) as Dictionary
		assertEquals("9.1.0", (reply["sdk_versions"] as Dictionary)["play_billing"])
		assertEquals(2, reply["contract"])
	}

	@Test
	fun initializeConnectsWithTheDeviceCountry() {
		// Sent before initialize, so the catalogue query is refused as not_initialized.
		store("query_products 1, {\"products\": []}")
		assertEquals("not_initialized", done("query_products")["error_code"])
		store("initialize 2, {}")
		val init = done("initialize")
		assertEquals(true, init["ok"])
		assertEquals(true, init["subscriptions_supported"])
		assertEquals(true, host.call("AlfredStore", "is_ready"))
		assertEquals(true, host.call("AlfredStore", "can_make_payments"))
		assertEquals("US", host.call("AlfredStore", "get_storefront_country_code"))
		assertEquals("US", host.last("storefront_changed")!!["storefront_country_code"])
		// A second initialize completes under its own request id but emits no second
		// storefront_changed, so the count stays at one.
		store("initialize 3, {}")
		assertEquals(3L, done("initialize")["request_id"])
		assertEquals(1, host.events("storefront_changed").size)
	}

	@Test
	fun queryProductsReadsTheCatalogue() {
		// Naming "pass" as the Play Pass product makes query_products reject that id, as it does
		// the empty one.
		store("initialize 1, {\"play_pass_product_id\": \"pass\"}")
		store(
			"query_products 2, {\"products\": [{\"product_id\": \"coins_100\", \"type\": \"consumable\"}, " +
				"{\"product_id\": \"vip_monthly\", \"type\": \"subscription\"}, " +
				"{\"product_id\": \"ghost\", \"type\": \"non_consumable\"}, {\"product_id\": \"pass\", \"type\": \"non_consumable\"}, " +
				"{\"product_id\": \"\", \"type\": \"consumable\"}]}",
		)
		val answer = done("query_products")
		val products = (answer["products"] as Array<*>).map { it as Dictionary }
		// Only loaded products come back, in request order; "ghost" is listed as unavailable
		// instead.
		assertEquals(listOf("coins_100", "vip_monthly"), products.map { it["product_id"] })
		// Prices are in micros: 990000 / 1000000 = 0.99, shown as "$0.99".
		assertEquals(990000L, products[0]["price_micros"])
		assertEquals("$0.99", products[0]["price_string"])
		assertEquals("P1M", products[1]["subscription_period"])
		assertEquals("subscription", products[1]["type"])
		assertArrayEquals(arrayOf("ghost"), answer["unavailable_ids"] as Array<*>)
		assertArrayEquals(arrayOf("pass", ""), answer["rejected_ids"] as Array<*>)
		// A single entry with an unknown type fails the whole query.
		store("query_products 3, {\"products\": [{\"product_id\": \"coins_100\", \"type\": \"gem\"}]}")
		assertEquals("invalid_argument", done("query_products")["error_code"])
	}

	@Test
	fun purchaseEndsCancelledWhenTheUserLeavesTheSheet() {
		store("initialize 1, {}")
		store("purchase 2, \"coins_100\", {}")
		assertEquals("product_not_loaded", done("purchase")["error_code"])
		store("query_products 3, {\"products\": [{\"product_id\": \"coins_100\", \"type\": \"consumable\"}]}")
		store("purchase 4, \"coins_100\", {}")
		// Job 4 is still open, so job 5 is turned away at once; done() reads job 5 here.
		store("purchase 5, \"coins_100\", {}")
		assertEquals("already_in_progress", done("purchase")["error_code"])
		// Pausing and resuming the host with no answer from billing ends the open job 4 as
		// user_cancelled.
		host.line("pause")
		host.line("resume")
		val end = done("purchase")
		assertEquals(4L, end["request_id"])
		assertEquals("user_cancelled", end["error_code"])
		assertEquals("cancelled", end["state"])
		assertEquals(1, end["native_code"])
	}

	@Test
	fun nothingIsOwned() {
		store("initialize 1, {}")
		store("start_purchase_updates")
		store("query_purchases 2")
		assertEquals(0, (done("query_purchases")["purchases"] as Array<*>).size)
		// An acknowledge (consume false) of an unknown token fails as item_not_owned, while the
		// consume below counts as done.
		store("finish_purchase 3, \"never-issued\", false")
		val ack = done("finish_purchase")
		assertEquals("item_not_owned", ack["error_code"])
		assertEquals(5, ack["native_code"])
		store("finish_purchase 4, \"never-issued\", true")
		assertEquals(true, done("finish_purchase")["ok"])
		// initialize named no Play Pass product, so query_play_pass reports not_configured.
		store("query_play_pass 5")
		assertEquals("not_configured", done("query_play_pass")["error_code"])
		assertNull(host.last("purchase_updated"))
	}

	@Test
	fun syncPurchasesIsUnsupported() {
		// No initialize ran, yet the answer is unsupported rather than not_initialized.
		store("sync_purchases 1")
		assertEquals("unsupported", done("sync_purchases")["error_code"])
	}
}
