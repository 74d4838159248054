/* Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase:firebase-auth), which
 * the registry does not serve: only the members this app calls. The user is the device's Google
 * account chosen on the stand-in sign-in screen (see com.firebase.ui.auth.AuthUI). */
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    /** The same id for the same account each time: derived from its email address. */
    public String getUid() {
        return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public String getEmail() {
        return email;
    }
}
