/* Stand-in for the Google Play Billing Library 3.x (com.android.billingclient:billing), which the
 * registry does not serve: only the members this app calls. It answers unpaid: no products, no
 * purchases, no history. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
