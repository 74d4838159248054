/* Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which the registry
 * does not serve: only the members this app calls. No sign-in service is reachable: the current
 * user is the device's Google account chosen on the stand-in sign-in screen (FirebaseUI's AuthUI
 * and IdpResponse stand-ins), kept in memory until signOut(). */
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

    /** The stand-in's sign-in, when the sign-in screen hands back the chosen account (IdpResponse). */
    public void signIn(String email) {
        currentUser = new FirebaseUser(email);
    }

    public void signOut() {
        currentUser = null;
    }
}
