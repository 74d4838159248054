/* Stand-in for the Google Play Billing Library 3.x (com.android.billingclient:billing), which the
 * registry does not serve: only the members this app calls. It answers unpaid: no products, no
 * purchases, no history. */
package com.android.billingclient.api;

public class ConsumeParams {
    private String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            ConsumeParams p = new ConsumeParams();
            p.purchaseToken = purchaseToken;
            return p;
        }
    }
}
