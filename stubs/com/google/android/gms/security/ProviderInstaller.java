/* Stand-in for Play services' ProviderInstaller (com.google.android.gms:play-services-basement),
 * which the registry does not serve: only the members this app calls. There is no newer
 * security provider to install, so the platform's provider stays and the install succeeds. */
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
    }
}
