/* Stand-in for FirebaseUI Auth's IdpResponse (com.firebaseui:firebase-ui-auth), which the
 * registry does not serve: only the members this app calls. The stand-in sign-in screen (the
 * account picker, see AuthUI) hands back the chosen account, which reading the response signs in
 * to the FirebaseAuth stand-in; a cancel hands back nothing and there is no response, no error. */
package com.firebase.ui.auth;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

public class IdpResponse {
    private Exception error;

    private IdpResponse() {
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        String account = resultIntent == null ? null : resultIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (account == null) {
            return null;
        }
        FirebaseAuth.getInstance().signIn(account);
        return new IdpResponse();
    }

    public Exception getError() {
        return error;
    }
}
