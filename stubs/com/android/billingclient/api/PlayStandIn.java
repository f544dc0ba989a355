// Stand-in for the Play Billing Library's client (a billing service, not rebuilt here). It answers
// unpaid, always: it connects at once; product details come from the catalogue in
// res/raw/billing_catalogue.json (ids not in it come back unfetched); a purchase sheet never
// takes a payment (the user leaves it: USER_CANCELED, once the game's activity is back in front);
// nothing is owned, so acknowledge and consume find no purchase. Only code among the tests
// replaces it with a paid client (BillingClient.testClients).
package com.android.billingclient.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlayStandIn extends BillingClient {
    private static final int PRODUCT_NOT_FOUND = 3;

    final Context context;
    final PurchasesUpdatedListener purchasesListener;
    int state = ConnectionState.DISCONNECTED;
    BillingClientStateListener stateListener;

    PlayStandIn(Context context, PurchasesUpdatedListener purchasesListener) {
        this.context = context;
        this.purchasesListener = purchasesListener;
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        state = ConnectionState.CONNECTED;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    @Override
    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    @Override
    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    @Override
    public int getConnectionState() {
        return state;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature + " is not supported");
    }

    /** The billing country is the device's. */
    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        listener.onBillingConfigResponse(result(BillingResponseCode.OK, ""), new BillingConfig(country));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<JSONObject> catalogue = catalogue();
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            JSONObject match = null;
            for (JSONObject entry : catalogue) {
                if (entry.optString("id").equals(product.productId) && entry.optString("type").equals(product.productType)) {
                    match = entry;
                    break;
                }
            }
            if (match != null) found.add(new ProductDetails(match));
            else unfetched.add(new UnfetchedProduct(product.productId, PRODUCT_NOT_FOUND));
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), QueryProductDetailsResult.create(found, unfetched));
    }

    private List<JSONObject> catalogue() {
        List<JSONObject> entries = new ArrayList<>();
        Resources res = context.getResources();
        int id = res.getIdentifier("billing_catalogue", "raw", context.getPackageName());
        if (id == 0) return entries;
        try (InputStream in = res.openRawResource(id)) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) entries.add(array.getJSONObject(i));
        } catch (Exception e) {
            // A malformed catalogue throws out of queryProductDetailsAsync rather than being
            // reported through the listener.
            throw new IllegalStateException("unreadable billing catalogue", e);
        }
        return entries;
    }

    /** Shows the sheet: it answers once the user has left it and the game's activity is in front again. */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No sheet activity is started, so an answer comes only after something else pauses the
        // game's activity and it then resumes, such as the user switching apps; each call adds
        // another Sheet, so two launches give two answers.
        activity.getApplication().registerActivityLifecycleCallbacks(new Sheet(activity));
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.DEVELOPER_ERROR, "no purchase has this token"));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "no purchase has this token"), params.purchaseToken);
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>());
    }

    /** The purchase sheet over [activity]: the user leaves it without paying. */
    private final class Sheet implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        private boolean covered;

        Sheet(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (a == activity) covered = true;
        }

        @Override
        public void onActivityResumed(Activity a) {
            // Waiting for a pause first keeps the answer from firing on a resume that comes
            // without any cover, as when the flow is launched from onCreate.
            if (a != activity || !covered) return;
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "the user left the purchase sheet"), null);
        }

        @Override
        public void onActivityCreated(Activity a, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    }
}
