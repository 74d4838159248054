/*
 * Stand-in for the Gmail API's send endpoint (users.messages.send), run on this machine: it takes
 * each message the app sends with an OAuth token it issued, and keeps it (the raw MIME text) so a
 * run can read what went out. An unknown or stale token gets 401, as Gmail answers, which makes
 * the app fetch a new token from the device's Google account. The app reaches it through the
 * system property tapgroom.gmail.url (the API's root URL, e.g. http://127.0.0.1:8089/), read in
 * MailSender.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailStandIn extends HttpStandIn {
    private static final Pattern SEND = Pattern.compile("/gmail/v1/users/([^/]+)/messages/send");
    private final Set<String> tokens = new HashSet<>();
    /** The raw MIME text of every message sent, in order. */
    public final List<String> sent = new ArrayList<>();

    public MailStandIn(int port) throws IOException {
        super(port);
    }

    /** A token this server accepts, as the device's Google account would hand one out. */
    public synchronized String issueToken() {
        String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    @Override
    public String url() {
        return super.url() + "/";
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        Matcher send = SEND.matcher(path);
        if (!send.matches()) {
            reply(exchange, 404, "application/json", error(404, "Not Found"));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            reply(exchange, 401, "application/json", error(401, "Invalid Credentials"));
            return;
        }
        JSONObject message = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String raw = new String(Base64.getUrlDecoder().decode(message.getString("raw")), StandardCharsets.UTF_8);
        sent.add(raw);
        String id = Long.toHexString(sent.size() + 0x18c0000000L);
        reply(exchange, 200, "application/json", new JSONObject().put("id", id).put("threadId", id)
                .put("labelIds", new org.json.JSONArray().put("SENT")).toString());
    }

    private static String error(int code, String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
    }
}
