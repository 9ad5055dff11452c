// Test-only billing client: offers two donations, completes and acknowledges their purchase.
package com.android.billingclient.api;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collections;

/**
 * Answers billing calls at once and synchronously, so a test sees each result as soon as the call
 * returns.
 */
public class PaidBillingClient extends BillingClient {
    /**
     * Kept so that launchBillingFlow can push the purchase result straight back.
     */
    private final PurchasesUpdatedListener buyer;

    public PaidBillingClient(PurchasesUpdatedListener buyer) {
        super(buyer);
        this.buyer = buyer;
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    @Override
    public boolean isReady() {
        // Always ready, so callers never wait on a connection step.
        return true;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        try {
            // SkuDetails parses JSON and declares a checked exception, hence the wrapping.
            l.onSkuDetailsResponse(ok(), Arrays.asList(new SkuDetails("{title:Coffee,description:'A cup',price:'$5'}"),
                    new SkuDetails("{title:Lunch,description:'A meal',price:'$10'}")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        try {
            // Reports one purchase with token t1 before launchBillingFlow itself returns OK.
            buyer.onPurchasesUpdated(ok(), Collections.singletonList(new Purchase("{purchaseToken:t1}", "")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return ok();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        // Acknowledges at once with OK, whatever the params.
        l.onAcknowledgePurchaseResponse(ok());
    }
}
