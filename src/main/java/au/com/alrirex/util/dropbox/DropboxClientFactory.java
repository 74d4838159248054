/*
 * Holds one process-wide Dropbox client and one request configuration in static fields, and builds
 * each lazily on first use. getClient restores the client from preferences. A saved
 * short-lived-token credential is tried first, then a legacy access token, and last a credential
 * just returned by the Auth flow, which is saved before use. initClient and initClientFromToken
 * build a client only when none exists. A different credential therefore takes effect only after
 * clearSession has set the client to null and wiped both stored tokens.
 */
package au.com.alrirex.util.dropbox;

import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.Preferences;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Singleton instance of DropboxClient
 */
public class DropboxClientFactory {
    private static String TAG = DropboxClientFactory.class.getSimpleName();

    /**
     * Shared client. It is null until it is restored or initialised, and clearSession resets it to
     * null.
     */
    private static DbxClientV2 client = null;
    private static DbxRequestConfig requestConfig = null;

    /**
     * Can still return null when restoreClient finds no stored or Auth credential, or when the
     * saved credential fails to parse.
     */
    public static DbxClientV2 getClient() {
        if (client == null) {
            restoreClient();
        }
        return client;
    }

    public static DbxRequestConfig getRequestConfig() {
        // Built once and reused afterwards, so the system property is read only on the first call.
        if(requestConfig == null) {
            okhttp3.OkHttpClient httpClient = OkHttp3Requestor.defaultOkHttpClient();
            // A setting (system property) may send every Dropbox call to another server, such as
            // the stand-in on this machine: e.g. http://127.0.0.1:8088
            final String server = System.getProperty("tapgroom.dropbox.url");
            if (server != null) {
                final okhttp3.HttpUrl target = okhttp3.HttpUrl.get(server);
                httpClient = httpClient.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build())
                        .build())).build();
            }
            requestConfig = DbxRequestConfig.newBuilder("sample-db-client")
                    .withHttpRequestor(new OkHttp3Requestor(httpClient))
                    .build();
        }
        return requestConfig;
    }

    public static void initClient(DbxCredential credential) {
        // Rebuilds the credential with an expiry value of -1, keeping the access token, refresh
        // token and app key from the passed one.
        DbxCredential dbxCredential = new DbxCredential(credential.getAccessToken(), -1L, credential.getRefreshToken(), credential.getAppKey());

        // When a client already exists, the passed credential is ignored.
        if(client == null) {
            AppLog.logDebug(TAG, "sDbxClint == null");
            client = new DbxClientV2(getRequestConfig(), dbxCredential);
        }
    }

    public static void initClientFromToken(String accessToken) {
        if(client == null) {
            client = new DbxClientV2(getRequestConfig(), accessToken);
        }
    }

    public static void restoreClient() {
        // A saved credential wins over a legacy token, and Auth is asked only when neither is
        // stored.
        if(DropboxV2Util.hasShortLiveToken()) {
            String serializedCredential =  Preferences.getDropboxSltCredential();
            AppLog.logDebug(TAG, "using short live token credential");
            try {
                DbxCredential credential = DbxCredential.Reader.readFully(serializedCredential);
                initClient(credential);
            } catch (JsonReadException ex) {
                AppLog.logDebug(TAG, "Credential data corrupted: " + ex.getMessage());
            }
        } else if (DropboxV2Util.hasLegacyToken()) {
            AppLog.logDebug(TAG, "using legacy long live token");
            initClientFromToken(Preferences.getDropboxAccessToken());
        } else {
            DbxCredential credential = Auth.getDbxCredential();
            if(credential != null) {
                AppLog.logDebug(TAG, "getting the SLT credential from Auth");
                // Stores the credential's string form, which the first branch parses back with
                // DbxCredential.Reader on the next restore.
                Preferences.setDropboxSltCredential(credential.toString());
                initClient(credential);
            } else {
                AppLog.logDebug(TAG, "credential null");
            }
        }
    }

    /**
     * After this, hasAnyToken returns false and the next getClient falls through to
     * Auth.getDbxCredential.
     */
    public static void clearSession() {
        Preferences.setDropboxAccessToken(null);
        Preferences.setDropboxSltCredential(null);
        client = null;
    }
}
