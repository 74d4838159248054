/* Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase:firebase-auth), which
 * the registry does not serve: only the members this app calls. */
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getUid();

    public abstract String getEmail();
}
