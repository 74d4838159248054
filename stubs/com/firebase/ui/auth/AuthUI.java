/* Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth), which the registry does not
 * serve: only the members this app calls. No sign-in service is reachable: the sign-in intent
 * opens the system screen for adding an account and signs nobody in to Firebase. */
package com.firebase.ui.auth;

import android.content.Intent;
import android.provider.Settings;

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
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
            if (!providers.isEmpty() && "google.com".equals(providers.get(0).getProviderId())) {
                intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
            }
            return intent;
        }
    }
}
