// Stand-in for the Play Billing Library's ProductDetails, built from one entry of the stand-in's
// catalogue (res/raw/billing_catalogue.json): {id, type: inapp|subs, title, description,
// price_micros, currency, price, and for a subscription base_plan and period}. A one-time
// product has one offer; a subscription has one base plan with one endlessly recurring phase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

public final class ProductDetails {
    public static final class RecurrenceMode {
        public static final int INFINITE_RECURRING = 1;
        public static final int FINITE_RECURRING = 2;
        public static final int NON_RECURRING = 3;
    }

    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(JSONObject entry) {
        productId = entry.optString("id");
        productType = entry.optString("type");
        title = entry.optString("title");
        description = entry.optString("description");
        long micros = entry.optLong("price_micros");
        String currency = entry.optString("currency");
        String price = entry.optString("price");
        // Any type other than subs becomes a one-time product, and missing keys give empty strings
        // and 0 micros through optString and optLong.
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            String basePlan = entry.optString("base_plan");
            PricingPhase phase = new PricingPhase(micros, currency, price, entry.optString("period"));
            oneTimePurchaseOfferDetails = null;
            // Offer tokens are built from the ids here, where Play hands out opaque ones; for
            // example, id gems with base plan monthly gives offer:gems:monthly, and a one-time
            // gems gives offer:gems.
            subscriptionOfferDetails = Collections.singletonList(new SubscriptionOfferDetails(
                    basePlan, "offer:" + productId + ":" + basePlan, new PricingPhases(Collections.singletonList(phase))));
        } else {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(micros, currency, price, "offer:" + productId);
            subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;
        private final String offerToken;

        OneTimePurchaseOfferDetails(long micros, String currency, String formatted, String offerToken) {
            this.priceAmountMicros = micros;
            this.priceCurrencyCode = currency;
            this.formattedPrice = formatted;
            this.offerToken = offerToken;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String basePlanId, String offerToken, PricingPhases pricingPhases) {
            this.basePlanId = basePlanId;
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        /** A base plan's own offer has no offer id. */
        public String getOfferId() {
            return null;
        }

        /**
         * Always empty here, because the catalogue holds no tags.
         */
        public List<String> getOfferTags() {
            return Collections.emptyList();
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /** One endlessly recurring phase (a cycle count of 0, as Play gives for it). */
    public static final class PricingPhase {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;
        private final String billingPeriod;

        PricingPhase(long micros, String currency, String formatted, String billingPeriod) {
            this.priceAmountMicros = micros;
            this.priceCurrencyCode = currency;
            this.formattedPrice = formatted;
            this.billingPeriod = billingPeriod;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getBillingCycleCount() {
            return 0;
        }

        public int getRecurrenceMode() {
            return RecurrenceMode.INFINITE_RECURRING;
        }
    }
}
