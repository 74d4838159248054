/*
 * Sends a plain-text email through the Gmail API as the user's Google account. send builds a MIME
 * message, encodeMessage wraps it as URL-safe base64 in a Gmail Message, and sendMessage posts it
 * with an access token kept in Preferences. When the API or mail layer fails, send asks the
 * Android account manager for a fresh token, saves it back to Preferences so later calls reuse it,
 * and retries once. send is synchronized, so two sends on one instance never refresh the token at
 * the same time.
 */
package au.com.alrirex.util;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.tapgroom.R;

public class MailSender {

    private Context context;

    /** Gmail's API, unless a setting (system property) points the client at another server, such as a stand-in. */
    private static String gmailRootUrl() {
        return System.getProperty("tapgroom.gmail.url", Gmail.DEFAULT_ROOT_URL);
    }

	public MailSender(Context context) {
        this.context = context;
	}

    private static MimeMessage createMessage(String to, String cc, String from, String subject, String body) throws MessagingException {
        final Properties props = new Properties();
        final Session session = Session.getDefaultInstance(props, null);
        session.setDebug(true);
        final MimeMessage mimeMessage = new MimeMessage(session);
        mimeMessage.setFrom(new InternetAddress(from));
        // a comma separated list holds several recipients
        if (to.indexOf(',') > 0) {
            mimeMessage.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(to));
        } else {
            mimeMessage.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
        }
        if (!FormatUtil.isEmpty(cc)) {
            if (cc.indexOf(',') > 0) {
                mimeMessage.setRecipients(javax.mail.Message.RecipientType.CC, InternetAddress.parse(cc));
            } else {
                mimeMessage.setRecipient(javax.mail.Message.RecipientType.CC, new InternetAddress(cc));
            }
        }
        mimeMessage.setSubject(subject);
        // setText stores the body as text/plain, so any markup in body is sent literally.
        mimeMessage.setText(body);
        return mimeMessage;
    }

    /**
     * Gmail's raw field takes the whole serialized message in URL-safe base64, so the message is
     * first written to bytes and then encoded.
     */
    private static Message encodeMessage(MimeMessage mimeMessage) throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        mimeMessage.writeTo(buffer);
        byte[] rawMessageBytes = buffer.toByteArray();
        String encoded = Base64.encodeBase64URLSafeString(rawMessageBytes);

        Message rawMessage = new Message();
        rawMessage.setRaw(encoded);
        return rawMessage;
    }

    /**
     * Returns the server's copy of the sent message, whose id and full JSON are printed to
     * standard output.
     */
    private static Message sendMessage(Gmail service, String userId, MimeMessage mimeMessage) throws MessagingException, IOException {
        Message message = encodeMessage(mimeMessage);
        message = service.users().messages().send(userId, message).execute();

        System.out.println("Message id: " + message.getId());
        System.out.println(message.toPrettyString());

        return message;
    }

    synchronized public void  send(final String subject, final String body, final String from, final String to, final String cc) throws Exception {
        NetHttpTransport transport = new NetHttpTransport();
        GsonFactory jsonFactory = new GsonFactory();
        // Built before the try, so a MessagingException from a malformed address reaches the
        // caller at once, without the token refresh and retry.
        final MimeMessage mimeMessage = createMessage(to, cc, from, subject, body);
        try {
            GoogleCredential credential = new GoogleCredential().setAccessToken(Preferences.getGmailOauthToken());
            Gmail client = new Gmail.Builder(transport, jsonFactory, credential)
                    .setApplicationName(context.getString(R.string.app_name))
                    .setRootUrl(gmailRootUrl())
                    .build();
            // The same stored value is used here as the Gmail user id and, in the retry path, as
            // the Google account name to refresh the token for.
            sendMessage(client, Preferences.getStoredGa2(), mimeMessage);
        } catch (GoogleJsonResponseException | MessagingException e) {
            AppLog.logDebugFormatted("MailSenderOAuth", "MessagingException, get the refresh token and retry,,,, : %s", e.getMessage());
            // Without GET_ACCOUNTS the retry path is skipped and the original error goes to the
            // caller.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                e.printStackTrace();
                throw e;
            }
            // find the Google account of the sender
            AccountManager manager = AccountManager.get(context);
            Account account = null;
            String accountName = Preferences.getStoredGa2();
            for (Account a : manager.getAccountsByType("com.google")) {
                if (a.name.equals(accountName)) {
                    account = a;
                    break;
                }
            }
            // No Google account on the device matches the stored name, so there is nothing to
            // refresh and the first error is rethrown.
            if (account == null) {
                throw e;
            }

            try {
                // The cached token is invalidated first; otherwise the account manager could hand
                // back the same rejected token from its cache.
                manager.invalidateAuthToken("com.google", Preferences.getGmailOauthToken());
                // Blocks until a token is available, so send must not run on the main thread; with
                // notifyAuthFailure true, a case that needs the user's consent posts a
                // notification and yields null, which rethrows the original error.
                String token = manager.blockingGetAuthToken(account, "oauth2:https://www.googleapis.com/auth/gmail.send", true);
                AppLog.logDebugFormatted("MailSenderOAuth", "refresh token for %s : %s", accountName, token == null ? null : "***");
                if (token == null) {
                    throw e;
                }
                // retry
                Preferences.setGmailOauthToken(token);
                // The new token was saved to Preferences just above, so later sends start from it
                // even if this single retry fails.
                GoogleCredential credential = new GoogleCredential().setAccessToken(Preferences.getGmailOauthToken());
                Gmail client = new Gmail.Builder(transport, jsonFactory, credential)
                        .setApplicationName(context.getString(R.string.app_name))
                        .setRootUrl(gmailRootUrl())
                        .build();
                sendMessage(client, Preferences.getStoredGa2(), mimeMessage);
            } catch (Exception e2) {
                e2.printStackTrace();
                throw e2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
