/* Stand-in for the Google Play Billing Library 3.x (com.android.billingclient:billing), which the
 * registry does not serve: only the members this app calls. It answers unpaid: no products, no
 * purchases, no history. */
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            BillingFlowParams p = new BillingFlowParams();
            p.skuDetails = skuDetails;
            return p;
        }
    }
}
