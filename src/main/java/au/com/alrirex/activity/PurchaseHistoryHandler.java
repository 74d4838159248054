/*
 * Handles the result of the subscription purchase-history query started by RestoreSetupListener.
 * On success, it scans the records for the configured subscription product and saves the first
 * match. If that leaves a stored token, it runs PurchaseCheckTask with a RestoreResultCallback and
 * sets the restored flag, which stops MenuActivity from restoring again. A non-zero response or a
 * null list leaves everything unchanged.
 */
package au.com.alrirex.activity;

import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.PurchaseCheckTask;
import au.com.alrirex.util.SubscriptionUtil;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.List;

// restore purchase
class PurchaseHistoryHandler implements PurchaseHistoryResponseListener {

    final RestoreSetupListener setupListener;

    PurchaseHistoryHandler(RestoreSetupListener restoreSetupListener) {
        this.setupListener = restoreSetupListener;
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
        int responseCode = billingResult.getResponseCode();
        AppLog.logDebugFormatted(setupListener.menuActivity.logTag, "onPurchaseHistoryResponse : %d", responseCode);
        // Response code 0 is the billing library's OK code; any other code, or a null list, skips
        // the scan.
        if(responseCode == 0 && purchasesList != null){

            AppLog.logDebugFormatted(setupListener.menuActivity.logTag, "onPurchaseHistoryResponse : purchaseList size : %d", purchasesList.size());
            for (PurchaseHistoryRecord record : purchasesList) {
                AppLog.logDebugFormatted(setupListener.menuActivity.logTag, "sku : %s json : %s", record.getSku(), record.getOriginalJson());
                if (AppConfig.subscriptionProductId.equals(record.getSku())) {
                    AppLog.logDebugFormatted(setupListener.menuActivity.logTag, "purchase : %s", record.getOriginalJson());
                    SubscriptionUtil.saveHistoryRecord(record);

                    if (Preferences.getStoredSpt() != null) {
                        new PurchaseCheckTask(setupListener.menuActivity, new RestoreResultCallback(this)).checkSubscription(false);

                        if (!Preferences.isStoredSir()) { // store restored flag
                            Preferences.setStoredSir(true);
                        }
                    }
                    // Stops at the first record for the subscription product, so at most one
                    // record is saved and checked per response.
                    break;
                }
            }
        }
    }
}
