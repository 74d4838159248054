package au.com.alrirex.activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

class RestoreSetupListener implements BillingClientStateListener {

    final MenuActivity menuActivity;
    final BillingClient billingClient;

    RestoreSetupListener(MenuActivity menuActivity, BillingClient billingClient) {
        this.menuActivity = menuActivity;
        this.billingClient = billingClient;
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Only when getResponseCode() returns 0 is the history queried. Otherwise the restored flag stays unset,
        // so the next launch tries again.
        if (result.getResponseCode() == 0) {

            // get purchase history of subscription
            billingClient.queryPurchaseHistoryAsync("subs", new PurchaseHistoryHandler(this));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }
}
