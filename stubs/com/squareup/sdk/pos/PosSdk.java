/* Stand-in for the Square Point of Sale API SDK (com.squareup.sdk.pos), which the registry does
 * not serve: only the members this app calls. It hands a charge to the Square Point of Sale app
 * by an Intent and reads its answer back; with no such app installed the charge can not start. */
package com.squareup.sdk.pos;

import android.content.Context;

public final class PosSdk {
    private PosSdk() {
    }

    public static PosClient createClient(Context context, String applicationId) {
        if (context == null || applicationId == null || applicationId.isEmpty()) {
            throw new IllegalArgumentException("context and applicationId are required");
        }
        return new PosClient(context.getApplicationContext() != null ? context.getApplicationContext() : context, applicationId);
    }
}
