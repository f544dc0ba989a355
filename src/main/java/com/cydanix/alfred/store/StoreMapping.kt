/*
 * Translates Play Billing objects into Godot Dictionaries in the wire shape and maps billing
 * response codes to wire strings. Product details and purchases go in and come back as
 * dictionaries, or as null when the input has no wire form, such as a missing price block, no
 * product ids or an unmappable purchase state. Missing optional strings become empty strings, so
 * most keys are always present. The object keeps no mutable state, so its functions can be called
 * in any order.
 */
package com.cydanix.alfred.store

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.godotengine.godot.Dictionary

/**
 * Pure translation between Play Billing shapes and the AlfredStore wire shape —
 * no engine state, no `Godot`/`Activity` reference.
 */
internal object StoreMapping {

    // --- Wire vocabularies ---

    const val TYPE_CONSUMABLE = "consumable"
    /**
     * Only subscription maps to the SUBS product type; consumable and non-consumable both map to
     * INAPP.
     */
    const val TYPE_NON_CONSUMABLE = "non_consumable"
    const val TYPE_SUBSCRIPTION = "subscription"

    /**
     * Values for the store_type field, which come from the Play product type rather than the
     * catalogue type.
     */
    const val STORE_ONE_TIME = "one_time"

    /**
     * Same text as TYPE_SUBSCRIPTION, but it belongs to the store_type vocabulary.
     */
    const val STORE_SUBSCRIPTION = "subscription"

    /**
     * Values for a purchase's state field, including the soft flow outcomes produced by flowState.
     */
    const val STATE_PURCHASED = "purchased"
    const val STATE_PENDING = "pending"
    const val STATE_ALREADY_OWNED = "already_owned"
    const val STATE_CANCELLED = "cancelled"
    const val STATE_FAILED = "failed"

    /**
     * Error-code strings; GENERIC_CODES below lists the platform-neutral subset, and the rest are
     * specific to Play.
     */
    const val BILLING_UNAVAILABLE = "billing_unavailable"
    const val PENDING = "pending"
    const val USER_CANCELLED = "user_cancelled"
    const val ITEM_UNAVAILABLE = "item_unavailable"
    const val ITEM_ALREADY_OWNED = "item_already_owned"
    const val ITEM_NOT_OWNED = "item_not_owned"
    const val DEVELOPER_ERROR = "developer_error"
    const val STORE_ERROR = "store_error"
    const val UNSUPPORTED = "unsupported"
    const val INVALID_ARGUMENT = "invalid_argument"
    const val NOT_CONFIGURED = "not_configured"
    const val NOT_INITIALIZED = "not_initialized"
    const val PRODUCT_NOT_LOADED = "product_not_loaded"
    const val ALREADY_IN_PROGRESS = "already_in_progress"
    const val TIMEOUT = "timeout"
    const val SERVICE_UNAVAILABLE = "service_unavailable"
    const val SERVICE_DISCONNECTED = "service_disconnected"
    const val NETWORK = "network"
    const val CANCELLED = "cancelled"
    const val INTERNAL = "internal"

    /** The catalogue types a product may be declared as. */
    val CATALOGUE_TYPES = setOf(TYPE_CONSUMABLE, TYPE_NON_CONSUMABLE, TYPE_SUBSCRIPTION)

    /** The platform-neutral error codes. */
    val GENERIC_CODES = setOf(
        UNSUPPORTED, INVALID_ARGUMENT, NOT_INITIALIZED, ALREADY_IN_PROGRESS,
        TIMEOUT, NETWORK, CANCELLED, INTERNAL,
    )

    // --- Enumerated-field maps ---

    /**
     * The single billing-response → wire-error map; anything unmapped falls
     * back to `store_error`.
     */
    fun errorCode(responseCode: Int): String = when (responseCode) {
        // OK is not a listed branch, so it also falls through to store_error, just like ERROR and
        // any code this map does not know.
        BillingResponseCode.USER_CANCELED -> USER_CANCELLED
        BillingResponseCode.SERVICE_UNAVAILABLE -> SERVICE_UNAVAILABLE
        BillingResponseCode.BILLING_UNAVAILABLE -> BILLING_UNAVAILABLE
        BillingResponseCode.ITEM_UNAVAILABLE -> ITEM_UNAVAILABLE
        BillingResponseCode.DEVELOPER_ERROR -> DEVELOPER_ERROR
        BillingResponseCode.ERROR -> STORE_ERROR
        BillingResponseCode.ITEM_ALREADY_OWNED -> ITEM_ALREADY_OWNED
        BillingResponseCode.ITEM_NOT_OWNED -> ITEM_NOT_OWNED
        BillingResponseCode.NETWORK_ERROR -> NETWORK
        BillingResponseCode.SERVICE_DISCONNECTED -> SERVICE_DISCONNECTED
        BillingResponseCode.FEATURE_NOT_SUPPORTED -> UNSUPPORTED
        BillingResponseCode.SERVICE_TIMEOUT -> TIMEOUT
        else -> STORE_ERROR
    }

    /** Flow-response soft outcomes get their own state. */
    fun flowState(responseCode: Int): String = when (responseCode) {
        // Only a user cancel and already-owned count as soft outcomes; every other code, OK
        // included, becomes failed.
        BillingResponseCode.USER_CANCELED -> STATE_CANCELLED
        BillingResponseCode.ITEM_ALREADY_OWNED -> STATE_ALREADY_OWNED
        else -> STATE_FAILED
    }

    /** Catalogue taxonomy → Play product type. */
    fun playProductType(catalogueType: String): String =
        if (catalogueType == TYPE_SUBSCRIPTION) BillingClient.ProductType.SUBS
        else BillingClient.ProductType.INAPP

    /** Wire `store` value for a recovery/finish answer, from the Play product type. */
    fun storeType(playProductType: String): String =
        if (playProductType == BillingClient.ProductType.SUBS) STORE_SUBSCRIPTION
        else STORE_ONE_TIME

    /** Wire purchase state; `null` for any state other than purchased or pending. */
    fun purchaseState(purchase: Purchase): String? = when (purchase.purchaseState) {
        // Any other purchase state returns null, and purchaseDictionary uses that null to reject
        // the purchase.
        Purchase.PurchaseState.PURCHASED -> STATE_PURCHASED
        Purchase.PurchaseState.PENDING -> STATE_PENDING
        else -> null
    }

    // --- ProductDetails → wire product ---

    /**
     * Normalizes one queried ProductDetails into the wire product shape.
     * Returns `null` for a product missing its price block.
     */
    fun productDictionary(details: ProductDetails, catalogueType: String): Dictionary? {
        val dict = Dictionary()
        dict["product_id"] = details.productId
        dict["type"] = catalogueType
        dict["title"] = details.title ?: ""
        dict["description"] = details.description ?: ""

        if (catalogueType == TYPE_SUBSCRIPTION) {
            val offers = details.subscriptionOfferDetails
            // Only the first offer is used to pick the price; a subscription with no offers, or
            // whose first offer has no phases, gets no dictionary.
            if (offers.isNullOrEmpty()) return null
            val first = offers[0]
            val phases = first.pricingPhases?.pricingPhaseList ?: emptyList()
            if (phases.isEmpty()) return null
            // The infinitely recurring phase when present, the final phase otherwise.
            val recurring = phases.indexOfFirst {
                it.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING
            }
            val selectedIndex = if (recurring >= 0) recurring else phases.size - 1
            val selected = phases[selectedIndex]
            dict["price_micros"] = selected.priceAmountMicros
            dict["currency_code"] = selected.priceCurrencyCode ?: ""
            dict["price_string"] = selected.formattedPrice ?: ""
            dict["subscription_period"] = selected.billingPeriod ?: ""
            // Any phase before the selected one is treated as an intro offer.
            val introductory = selectedIndex > 0
            if (introductory) dict["intro_offer"] = introOffer(phases[0])
            dict["intro_eligible"] = introductory
            // Every offer is listed, the first one included, in the order Play returned them.
            dict["offers"] = Array(offers.size) { offerDictionary(offers[it]) }
            // The first offer's token is the default.
            dict["default_offer_token"] = first.offerToken ?: ""
        } else {
            // A one-time product without one-time offer details has no price, so null is returned.
            val oneTimeOffer = details.oneTimePurchaseOfferDetails ?: return null
            dict["price_micros"] = oneTimeOffer.priceAmountMicros
            dict["currency_code"] = oneTimeOffer.priceCurrencyCode ?: ""
            dict["price_string"] = oneTimeOffer.formattedPrice ?: ""
        }
        return dict
    }

    /** Intro-offer shape from the first pricing phase. */
    private fun introOffer(phase: ProductDetails.PricingPhase): Dictionary {
        val dict = Dictionary()
        dict["payment_mode"] = when {
            // A zero price wins over the cycle checks. For example, a finite phase at 990000
            // micros over 3 cycles is pay_as_you_go, while a single-cycle finite phase is
            // pay_up_front.
            phase.priceAmountMicros == 0L -> "free_trial"
            phase.recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING &&
                phase.billingCycleCount > 1 -> "pay_as_you_go"
            else -> "pay_up_front"
        }
        dict["price_micros"] = phase.priceAmountMicros
        dict["price_string"] = phase.formattedPrice ?: ""
        dict["period"] = phase.billingPeriod ?: ""
        // A cycle count of 0 or less is reported as 1.
        dict["period_count"] = phase.billingCycleCount.coerceAtLeast(1).toLong()
        return dict
    }

    /** Per-offer shape for `offers[]`, with all of its pricing phases. */
    private fun offerDictionary(offer: ProductDetails.SubscriptionOfferDetails): Dictionary {
        val dict = Dictionary()
        dict["offer_token"] = offer.offerToken ?: ""
        dict["base_plan_id"] = offer.basePlanId ?: ""
        dict["offer_id"] = offer.offerId ?: ""
        // A null tag list gives an empty array, so the non-null assertion is only reached when the
        // list exists.
        dict["tags"] = Array(offer.offerTags?.size ?: 0) { offer.offerTags!![it] }
        val phases = offer.pricingPhases?.pricingPhaseList ?: emptyList()
        dict["phases"] = Array(phases.size) { i ->
            val phase = phases[i]
            Dictionary().apply {
                put("price_micros", phase.priceAmountMicros)
                put("currency_code", phase.priceCurrencyCode ?: "")
                put("price_string", phase.formattedPrice ?: "")
                put("period", phase.billingPeriod ?: "")
                // Raw cycle count, unlike period_count in introOffer, which is floored at 1.
                put("cycle_count", phase.billingCycleCount.toLong())
                // NON_RECURRING and any unrecognized mode both become non_recurring.
                put("recurrence", when (phase.recurrenceMode) {
                    ProductDetails.RecurrenceMode.INFINITE_RECURRING -> "infinite"
                    ProductDetails.RecurrenceMode.FINITE_RECURRING -> "finite"
                    else -> "non_recurring"
                })
            }
        }
        return dict
    }

    // --- Purchase → wire purchase summary and receipt ---

    /**
     * Maps one Play purchase to the wire summary+receipt; `null` when the frame
     * carries no product or no mappable state.
     */
    fun purchaseDictionary(
        purchase: Purchase,
        source: String,
        storeType: String,
    ): Dictionary? {
        val products = purchase.products
        val state = purchaseState(purchase)
        // A purchase with no product ids, or in a state other than purchased or pending, has no
        // wire form.
        if (products.isEmpty() || state == null) return null
        return Dictionary().apply {
            // A purchase can cover several products; product_id is the first of them, and
            // product_ids lists all of them.
            put("product_id", products[0])
            put("product_ids", Array(products.size) { products[it] })
            put("state", state)
            put("source", source)
            put("store_type", storeType)
            // The purchase token serves as both transaction_ref and purchase_token.
            put("transaction_ref", purchase.purchaseToken)
            val orderId = purchase.orderId
            // transaction_id is left out entirely when the order id is null or empty, rather than
            // being set to an empty string.
            if (!orderId.isNullOrEmpty()) put("transaction_id", orderId)
            put("purchase_token", purchase.purchaseToken)
            put("original_json", purchase.originalJson ?: "")
            put("signature", purchase.signature ?: "")
            put("purchase_time_ms", purchase.purchaseTime)
            put("quantity", purchase.quantity.toLong())
            put("is_acknowledged", purchase.isAcknowledged)
            put("is_auto_renewing", purchase.isAutoRenewing)
            // The environment value is always unknown in this mapping.
            put("environment", "unknown")
            val ai = purchase.accountIdentifiers
            if (!ai?.obfuscatedAccountId.isNullOrEmpty()) {
                put("obfuscated_account_id", ai!!.obfuscatedAccountId)
            }
        }
    }
}
