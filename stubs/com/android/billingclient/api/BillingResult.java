/* Stand-in for the Google Play Billing Library 3.x (com.android.billingclient:billing), which the
 * registry does not serve: only the members this app calls. It answers unpaid: no products, no
 * purchases, no history. */
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;
    private String debugMessage;

    public int getResponseCode() {
        return responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int responseCode;
        private String debugMessage = "";

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            this.debugMessage = debugMessage;
            return this;
        }

        public BillingResult build() {
            BillingResult r = new BillingResult();
            r.responseCode = responseCode;
            r.debugMessage = debugMessage;
            return r;
        }
    }
}
