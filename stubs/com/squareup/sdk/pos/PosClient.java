/* Stand-in for the Square Point of Sale API SDK (com.squareup.sdk.pos), which the registry does
 * not serve: only the members this app calls. It hands a charge to the Square Point of Sale app
 * by an Intent and reads its answer back; with no such app installed the charge can not start. */
package com.squareup.sdk.pos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PosClient {
    static final String POS_PACKAGE = "com.squareup";
    static final String ACTION_CHARGE = "com.squareup.sdk.pos.action.CHARGE";
    static final String EXTRA_APPLICATION_ID = "com.squareup.sdk.pos.extra.CLIENT_ID";
    static final String EXTRA_AMOUNT = "com.squareup.sdk.pos.extra.TOTAL_AMOUNT";
    static final String EXTRA_CURRENCY = "com.squareup.sdk.pos.extra.CURRENCY_CODE";
    static final String EXTRA_TENDER_TYPES = "com.squareup.sdk.pos.extra.TENDER_TYPES";
    static final String EXTRA_AUTO_RETURN_MS = "com.squareup.sdk.pos.extra.AUTO_RETURN_TIMEOUT_MS";
    static final String EXTRA_CLIENT_TRANSACTION_ID = "com.squareup.sdk.pos.extra.CLIENT_TRANSACTION_ID";
    static final String EXTRA_SERVER_TRANSACTION_ID = "com.squareup.sdk.pos.extra.SERVER_TRANSACTION_ID";
    static final String EXTRA_ERROR_CODE = "com.squareup.sdk.pos.extra.ERROR_CODE";
    static final String EXTRA_ERROR_DESCRIPTION = "com.squareup.sdk.pos.extra.ERROR_DESCRIPTION";

    private final Context context;
    private final String applicationId;

    PosClient(Context context, String applicationId) {
        this.context = context;
        this.applicationId = applicationId;
    }

    /** The Intent to start for result; starting it fails with ActivityNotFoundException when the app is missing. */
    public Intent createChargeIntent(ChargeRequest request) {
        Intent intent = new Intent(ACTION_CHARGE).setPackage(POS_PACKAGE);
        intent.putExtra(EXTRA_APPLICATION_ID, applicationId);
        intent.putExtra(EXTRA_AMOUNT, request.totalAmount);
        intent.putExtra(EXTRA_CURRENCY, request.currencyCode.name());
        StringBuilder tenders = new StringBuilder();
        for (ChargeRequest.TenderType t : request.tenderTypes) {
            if (tenders.length() > 0) tenders.append(',');
            tenders.append(t.name());
        }
        intent.putExtra(EXTRA_TENDER_TYPES, tenders.toString());
        intent.putExtra(EXTRA_AUTO_RETURN_MS, request.autoReturnMillis);
        return intent;
    }

    /** Opens the store page of the Point of Sale app, if a store is there to open it. */
    public void openPointOfSalePlayStoreListing() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + POS_PACKAGE))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public ChargeRequest.Success parseChargeSuccess(Intent data) {
        return new ChargeRequest.Success(data.getStringExtra(EXTRA_CLIENT_TRANSACTION_ID),
                data.getStringExtra(EXTRA_SERVER_TRANSACTION_ID));
    }

    /** An answer without a known code is an unexpected error. */
    public ChargeRequest.Error parseChargeError(Intent data) {
        ChargeRequest.ErrorCode code = ChargeRequest.ErrorCode.UNEXPECTED;
        String name = data.getStringExtra(EXTRA_ERROR_CODE);
        if (name != null) {
            try {
                code = ChargeRequest.ErrorCode.valueOf(name);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return new ChargeRequest.Error(code, data.getStringExtra(EXTRA_ERROR_DESCRIPTION));
    }
}
