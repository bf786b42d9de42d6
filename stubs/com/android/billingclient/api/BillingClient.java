// Stand-in for Play Billing 3.x (not served). No payment can happen here: the client connects, the
// user owns nothing, the requested in-app products are offered, and every purchase flow ends as
// USER_CANCELED. Only a test may add a purchase (addPurchaseForTest). Answers come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class BillingClient {
    /** Purchases per application, so each test's application starts with none. */
    private static final Map<Context, List<Purchase>> PURCHASES = new WeakHashMap<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /** TEST ONLY: records a purchase the user made elsewhere; main code never calls this. */
    public static Purchase addPurchaseForTest(Context context, String sku, int purchaseState) {
        Purchase purchase = new Purchase(sku, purchaseState);
        purchases(context).add(purchase);
        return purchase;
    }

    private static synchronized List<Purchase> purchases(Context context) {
        return PURCHASES.computeIfAbsent(context.getApplicationContext(), app -> new ArrayList<>());
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Returns the list without a response code; Play Billing's PurchasesResult also carries a
     * BillingResult.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases(context)));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase owned = null;
        for (Purchase purchase : purchases(context)) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) owned = purchase;
        }
        if (owned != null) owned.acknowledged = true;
        int code = owned != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        // Every inapp sku is offered, even an unknown one, while Play Billing returns only
        // products set up in the store; other types get an empty list here.
        if (SkuType.INAPP.equals(params.type)) {
            for (String sku : params.skus) details.add(new SkuDetails(sku));
        }
        post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /** The flow "opens"; an owned product answers ITEM_ALREADY_OWNED, anything else is cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = BillingResponseCode.USER_CANCELED;
        for (Purchase purchase : purchases(context)) {
            if (purchase.getSku().equals(params.skuDetails.getSku())) code = BillingResponseCode.ITEM_ALREADY_OWNED;
        }
        int outcome = code;
        post(() -> listener.onPurchasesUpdated(new BillingResult(outcome), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks; Play Billing's build throws when no listener is set or when
         * pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
