/*
 * Passes the result of a restore-time subscription check back to MenuActivity. It acknowledges the
 * purchase with the restore's billing client, then redraws the license status text.
 */
package au.com.alrirex.activity;

import au.com.alrirex.model.SubscriptionStatus;
import au.com.alrirex.util.PurchaseCheckTask;

import com.android.billingclient.api.Purchase;

class RestoreResultCallback implements PurchaseCheckTask.PurchaseListener {

    final PurchaseHistoryHandler handler;

    RestoreResultCallback(PurchaseHistoryHandler purchaseHistoryHandler) {
        this.handler = purchaseHistoryHandler;
    }

    @Override
    public void onPurchaseChecked(SubscriptionStatus subscriptionStatus, boolean expired, Purchase purchase) {
        handler.setupListener.menuActivity.acknowledgeSubscription(purchase, handler.setupListener.billingClient);
        handler.setupListener.menuActivity.updateLicenseStatus();
    }
}
