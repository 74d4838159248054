/* Stand-in for FirebaseUI Auth's IdpResponse (com.firebaseui:firebase-ui-auth), which the
 * registry does not serve: only the members this app calls. The stand-in sign-in never hands
 * back a response, so there is none to read, as after a plain cancel. */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private Exception error;

    private IdpResponse() {
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return null;
    }

    public Exception getError() {
        return error;
    }
}
