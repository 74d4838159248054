/*
 * Talks to the app's web service over OkHttp. executeRequest builds a new client per call with
 * basic-auth retry and timeouts, and turns any status other than 200 into null. getRequest,
 * postForm and postFormWithProtocol build GET and form POST requests on top of it.
 * checkSubscriptionStatus and fetchServerInfo build URIs from AppConfig's scheme, host and path,
 * send a GET, and parse the XML reply into SubscriptionStatus or ServerInfo. A caller of the
 * package-level helpers gets an open Response to close; the parse methods read the body fully and
 * close it.
 */
package au.com.alrirex.util;

import android.os.Build;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.model.ServerInfo;
import au.com.alrirex.model.SubscriptionStatus;

import com.google.firebase.crashlytics.internal.common.CommonUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * This provides static methods to connect to the web service to send/receive data through HTTP
 */
public class WebServiceClient {

    /**
     * Returns the open response only on status 200; otherwise it closes the response and returns
     * null. Network errors propagate as IOException.
     */
    private static okhttp3.Response executeRequest(okhttp3.Request request, boolean useHttp1) throws IOException {
        okhttp3.OkHttpClient.Builder clientBuilder;
        okhttp3.Response response;

        clientBuilder = new okhttp3.OkHttpClient.Builder();

        // OkHttp calls this when the server answers 401. Returning null stops retrying, and the
        // final 401 then becomes null below.
        clientBuilder.authenticator(new okhttp3.Authenticator() {
            @Override
            public okhttp3.Request authenticate(okhttp3.Route route, okhttp3.Response response) throws IOException {
                // give up after three attempts
                if (countPriorResponses(response) >= 3) {
                    return null;
                }

                String credential = okhttp3.Credentials.basic("YOUR_API_USER", "YOUR_API_PASSWORD");

                return response.request().newBuilder()
                        .header("Authorization", credential)
                        .build();
            }
        });

        clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        clientBuilder.readTimeout(10, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(30, TimeUnit.SECONDS);

        if (useHttp1) {
            // Pins HTTP/1.1 when asked; otherwise OkHttp negotiates the protocol.
            clientBuilder.protocols(Arrays.asList(okhttp3.Protocol.HTTP_1_1));
        }

        response = clientBuilder.build().newCall(request).execute();

        // Only 200 passes; other success codes such as 204 are also treated as errors.
        if (response.code() != 200) {
            AppLog.logDebugFormatted("WebServiceAccess", "HTTP error, invalid server status code: %d", response.code());
            response.close();
            return null;
        }

        return response;
    }

    /**
     * The caller must handle a null response and close a non-null one.
     */
    static okhttp3.Response getRequest(URI uri) throws IOException {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        builder.url(uri.toURL());
        builder.get();

        return executeRequest(builder.build(), false);
    }


    static okhttp3.Response postForm(URI uri, Map<String, String> params) throws IOException {
        return WebServiceClient.postFormWithProtocol(uri, params, false);
    }

    static okhttp3.Response postFormWithProtocol(URI uri, Map<String, String> params, boolean useOfHttp1) throws IOException {

        okhttp3.FormBody.Builder bodyBuilder = new okhttp3.FormBody.Builder();

        // Fields go into the body in the map's iteration order.
        for (String key : params.keySet()) {
            String val = params.get(key);

            AppLog.logDebugFormatted("WebServiceAccess", "key : %s , length : %d,  value : %s ", key, (val == null) ? 0 : val.length(), val);

            bodyBuilder.add(key, val);
        }

        okhttp3.FormBody body = bodyBuilder.build();

        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder().url(uri.toURL());
        requestBuilder.post(body);

        return WebServiceClient.executeRequest(requestBuilder.build(), useOfHttp1);
    }

    private static String buildQueryString(String token) {
        // Values are appended unencoded. The multi-argument URI constructor in
        // checkSubscriptionStatus quotes illegal characters, such as the spaces in dev.
        StringBuffer sb = new StringBuffer();
        sb.append("pt=").append(Preferences.getStoredSpt());
        sb.append("&pn=").append(BaseApplication.packageName);
        sb.append("&oid=").append(Preferences.getStoredSoid());
        sb.append("&pid=").append(Preferences.getStoredPid());

        // The literal text "null" is sent when no language is stored.
        String languageCode = (Preferences.getLanguageCode() == null) ? "null" : Preferences.getLanguageCode();

        String devInfo = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.SDK_INT + " " + Preferences.getVersionHistoryChecked()
                + " root:" + CommonUtils.isRooted(BaseApplication.getAppContext()) + " " + languageCode;

        AppLog.logDebugFormatted("WebServiceAccess", "dev=%s", devInfo);
        sb.append("&dev=").append(devInfo);

        // The access token parameter is added only when a token is given.
        if (token != null) {
            sb.append("&ac=").append(token);
        }
        return sb.toString();
    }


    public static SubscriptionStatus checkSubscriptionStatus(boolean directMode, String accessToken) {
        AppLog.logDebug("WebServiceAccess", "check subscription status on server ");

        // Any exception is returned as a status carrying the error. A non-200 reply, however,
        // yields null from parseSubscriptionStatus, so callers must handle both cases.
        try {
            String queryString = buildQueryString(accessToken);

            if (directMode) {
                queryString += "&direct_mode=true";
            }

            // The path is serverPath plus the script name, e.g. "/" gives
            // "/android/subscription_check.php", so serverPath needs its trailing slash.
            URI uri = new URI(AppConfig.serverScheme, AppConfig.serverHost, AppConfig.serverPath + "android/subscription_check.php", queryString, null);
            okhttp3.Response okhttpResponse = getRequest(uri);

            return WebServiceClient.parseSubscriptionStatus(okhttpResponse);

        } catch (Exception e) {
            e.printStackTrace();
            SubscriptionStatus status = new SubscriptionStatus();
            status.setServerError(e);
            return status;
        }
    }

    public static ServerInfo fetchServerInfo() {
        AppLog.logDebug("WebServiceAccess", "check server info ");

        try {
            // The four-argument constructor takes scheme, host, path and fragment, so this request
            // has no query.
            URI uri = new URI(AppConfig.serverScheme, AppConfig.serverHost, AppConfig.serverPath + "server_info.php", null);
            okhttp3.Response okhttpResponse = WebServiceClient.getRequest(uri);

            // Yields null on a non-200 reply and, through the catch, on any parse or network
            // failure.
            return parseServerInfo(okhttpResponse);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static ServerInfo parseServerInfo(okhttp3.Response response) throws Exception {

        if (response == null) {
            return null;
        }

        // string() reads the whole body into memory before it is closed.
        String responseString = response.body().string();

        AppLog.logDebugFormatted("WebServiceAccess", "response : %s ", responseString);

        response.body().close();

        DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        InputSource inputSource = new InputSource(new StringReader(responseString));
        Document document = dBuilder.parse(inputSource);

        // Only the first element of each name is read, and a missing element gives 0. Non-numeric
        // text throws, and fetchServerInfo turns that into null.
        int mustVersion = (document.getElementsByTagName("must_version").item(0) == null) ? 0 : Integer.valueOf(document.getElementsByTagName("must_version").item(0).getTextContent());
        int recommendVersion = (document.getElementsByTagName("recommend_version").item(0) == null) ? 0 : Integer.valueOf(document.getElementsByTagName("recommend_version").item(0).getTextContent());
        long currentTime = (document.getElementsByTagName("current_time").item(0) == null) ? 0 : Long.valueOf(document.getElementsByTagName("current_time").item(0).getTextContent());

        // The server sends seconds, e.g. 1700000000 becomes 1700000000000 ms; a missing value
        // stays 0.
        currentTime *= 1000;  // seconds -> milisecond

        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setMustVersion(mustVersion);
        serverInfo.setRecommendVersion(recommendVersion);
        serverInfo.setServerTime(currentTime);

        AppLog.logDebug("WebServiceAccess", "must version: " + mustVersion + " recommend version: " + recommendVersion + " server time :  " + serverInfo.getServerDate());

        return serverInfo;
    }

    private static int countPriorResponses(okhttp3.Response okhttpResponse) {
        // Starts at 1 to count the given response itself, then adds one per earlier response in
        // the chain.
        int result = 1;

        okhttp3.Response priorResponse = okhttpResponse;
        while ((priorResponse = priorResponse.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    private static SubscriptionStatus parseSubscriptionStatus(okhttp3.Response response) throws Exception {

        if (response == null) {
            return null;
        }

        String responseString = response.body().string();
        AppLog.logDebugFormatted("WebServiceAccess", "response : %s ", responseString);

        response.body().close(); // avoid resource leak

        DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        InputSource inputSource = new InputSource(new StringReader(responseString));
        Document document = dBuilder.parse(inputSource);

        String code = (document.getElementsByTagName("code").item(0) == null) ? null : document.getElementsByTagName("code").item(0).getTextContent();
        // True only for the exact text "1"; an absent element or any other text gives false.
        boolean renewing = (document.getElementsByTagName("renewing").item(0) == null) ? false : "1".equals(document.getElementsByTagName("renewing").item(0).getTextContent());
        String expire = (document.getElementsByTagName("expire_time").item(0) == null) ? null : document.getElementsByTagName("expire_time").item(0).getTextContent();
        String autoResume = (document.getElementsByTagName("auto_resume_time").item(0) == null) ? null : document.getElementsByTagName("auto_resume_time").item(0).getTextContent();
        String purchase = (document.getElementsByTagName("purchase_time").item(0) == null) ? null : document.getElementsByTagName("purchase_time").item(0).getTextContent();
        String now = (document.getElementsByTagName("current_time").item(0) == null) ? null : document.getElementsByTagName("current_time").item(0).getTextContent();

        String paymentStateStr = (document.getElementsByTagName("payment_state").item(0) == null) ? null : document.getElementsByTagName("payment_state").item(0).getTextContent();
        String cancelReasonStr = (document.getElementsByTagName("cancel_reason").item(0) == null) ? null : document.getElementsByTagName("cancel_reason").item(0).getTextContent();

        // Stays -1 when the element is absent or not a number.
        int paymentState = -1;
        try {
            paymentState = (paymentStateStr != null) ? Integer.valueOf(paymentStateStr) : -1;
        } catch (NumberFormatException e) {
            AppLog.logDebugFormatted("WebServiceAccess", "numberformatException : %s", paymentStateStr);
        }

        int cancelReason = -1;
        try {
            cancelReason = (cancelReasonStr != null) ? Integer.valueOf(cancelReasonStr) : -1;
        } catch (NumberFormatException e) {
            AppLog.logDebugFormatted("WebServiceAccess", "numberformatException : %s", cancelReasonStr);
        }

        String orderId = (document.getElementsByTagName("order_id").item(0) == null) ? null : document.getElementsByTagName("order_id").item(0).getTextContent();

        SubscriptionStatus status = new SubscriptionStatus();

        status.setCode(code);
        // Purchase, expiry and auto-resume times are stored as sent, and empty values become 0.
        // Non-numeric text throws, and checkSubscriptionStatus turns that into an error status.
        status.setPurchaseTime((FormatUtil.isEmpty(purchase)) ? 0 : Long.valueOf(purchase));
        status.setExpireTime((FormatUtil.isEmpty(expire)) ? 0 : Long.valueOf(expire));
        status.setRenewing(renewing);
        // Unlike the other times, current_time is scaled from seconds to milliseconds here.
        status.setServerTime((FormatUtil.isEmpty(now)) ? 0 : Long.valueOf(now) * 1000);
        status.setPaymentState(paymentState);
        status.setCancelReason(cancelReason);
        status.setAutoResumeTime((FormatUtil.isEmpty(autoResume)) ? 0 : Long.valueOf(autoResume));
        status.setOrderId(orderId);

        AppLog.logDebug("WebServiceAccess", status.buildReport());

        return status;
    }
}
