/* Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth), which the registry does not
 * serve: only the members this app calls. No sign-in service is reachable: the sign-in intent
 * lets the user choose one of the device's Google accounts (the system account picker), which
 * hands it back with RESULT_OK, or nothing on cancel; IdpResponse then signs it in to the
 * FirebaseAuth stand-in. */
package com.firebase.ui.auth;

import android.accounts.AccountManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    private static AuthUI instance;

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A sign-in provider. */
    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        /** Sign-in with a Google account. */
        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();
        private int logo;
        private String privacyPolicyUrl;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setPrivacyPolicyUrl(String privacyPolicyUrl) {
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            String[] types = null;
            if (!providers.isEmpty() && "google.com".equals(providers.get(0).getProviderId())) {
                types = new String[]{"com.google"};
            }
            return AccountManager.newChooseAccountIntent(null, null, types, null, null, null, null);
        }
    }
}
