/* Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which the registry
 * does not serve: only the members this app calls. No sign-in service is reachable, so nobody
 * is ever signed in. */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
