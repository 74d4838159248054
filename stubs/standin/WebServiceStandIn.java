/*
 * Stand-in for the app's own web service (AppConfig's server host), run on this machine:
 * server_info.php (version check), sms/sms_api.php (SMS credits, sending, history, mail relay),
 * booking/online_booking_setup.php (online booking accounts, PINs, master data, blocked slots)
 * and android/subscription_check.php, which, as a licence server stand-in, always refuses.
 * It keeps its state in memory and answers from it. The app reaches it through the system
 * property tapgroom.server (e.g. http://localhost/), read in AppConfig; the app's URIs carry no
 * port, so it listens on port 80 of the loopback address.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class WebServiceStandIn extends HttpStandIn {
    /** Versions the version check reports; a run may raise them to see the update prompt. */
    public volatile int mustVersion = 0;
    public volatile int recommendVersion = 0;

    private final Map<String, Integer> smsBalance = new HashMap<>();
    private final Map<String, List<JSONObject>> smsHistory = new HashMap<>();
    /** Every SMS and mail message the relay was given, as sent. */
    public final List<JSONObject> sentSms = new ArrayList<>();
    public final List<JSONObject> sentMail = new ArrayList<>();

    /** Online booking accounts by name. */
    public final Map<String, Map<String, String>> bookingAccounts = new HashMap<>();
    private final Random random = new Random();

    public WebServiceStandIn() throws IOException {
        this(80);
    }

    public WebServiceStandIn(int port) throws IOException {
        super(port);
    }

    /** Credits bought for an SMS account (the purchase itself is the store's, not this server's). */
    public synchronized void addSmsCredit(String account, int credit) throws Exception {
        ledger(account, credit, 0);
    }

    @Override
    protected void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        Map<String, String> params = form(new String(body, StandardCharsets.UTF_8));
        params.putAll(form(exchange.getRequestURI().getRawQuery()));
        if (path.endsWith("/server_info.php")) {
            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><server_info><must_version>" + mustVersion
                    + "</must_version><recommend_version>" + recommendVersion + "</recommend_version><current_time>"
                    + System.currentTimeMillis() / 1000 + "</current_time></server_info>");
        } else if (path.endsWith("/android/subscription_check.php")) {
            // a licence server stand-in: no order is ever valid here
            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><subscription><code>4</code><renewing>0</renewing><current_time>"
                    + System.currentTimeMillis() / 1000 + "</current_time></subscription>");
        } else if (path.endsWith("/sms/sms_api.php")) {
            reply(exchange, 200, "application/json", sms(params).toString());
        } else if (path.endsWith("/booking/online_booking_setup.php")) {
            reply(exchange, 200, "application/json", booking(params).toString());
        } else {
            reply(exchange, 404, "text/plain", "not found");
        }
    }

    private synchronized JSONObject sms(Map<String, String> p) throws Exception {
        String account = p.get("account");
        JSONObject out = new JSONObject();
        switch (p.get("mode")) {
            case "1": { // transfer credit from the old account (token) to another
                int credit = Integer.parseInt(p.get("credit"));
                String from = p.get("token");
                boolean ok = from != null && smsBalance.getOrDefault(from, 0) >= credit && p.get("toid") != null;
                if (ok) {
                    ledger(from, -credit, 0);
                    ledger(p.get("toid"), credit, 0);
                }
                return out.put("result_code", ok ? 1 : 0);
            }
            case "2": { // send SMS: one credit each; test_mode must read as a 0/1 flag
                JSONArray messages = new JSONArray(p.get("messages"));
                if (!"0".equals(p.get("test_mode")) && !"1".equals(p.get("test_mode"))) {
                    return out.put("result_code", 0);
                }
                if (account == null || smsBalance.getOrDefault(account, 0) < messages.length()) {
                    return out.put("result_code", 0);
                }
                for (int i = 0; i < messages.length(); i++) {
                    sentSms.add(messages.getJSONObject(i));
                }
                ledger(account, -messages.length(), 0);
                return out.put("result_code", 1);
            }
            case "3": { // history of one month (yyyy-MM) and the balance before it
                String month = p.get("month");
                int opening = 0;
                JSONArray history = new JSONArray();
                for (JSONObject entry : smsHistory.getOrDefault(account, new ArrayList<>())) {
                    String when = entry.getString("date_time");
                    if (when.compareTo(month) < 0) {
                        opening += entry.getInt("delta");
                    } else if (when.startsWith(month)) {
                        history.put(entry);
                    }
                }
                return out.put("result_code", 1).put("opening_balance", opening).put("history", history);
            }
            case "4":
                return out.put("result_code", 1).put("balance", smsBalance.getOrDefault(account, 0));
            case "7": { // mail relay
                JSONArray messages = new JSONArray(p.get("messages"));
                for (int i = 0; i < messages.length(); i++) {
                    sentMail.add(messages.getJSONObject(i).put("subject", p.get("subject")));
                }
                return out.put("result_code", 1);
            }
            default:
                return out.put("result_code", 0);
        }
    }

    private void ledger(String account, int delta, int failed) throws Exception {
        smsBalance.merge(account, delta, Integer::sum);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        smsHistory.computeIfAbsent(account, a -> new ArrayList<>())
                .add(new JSONObject(Map.of("delta", delta, "failed_count", failed, "date_time", now)));
    }

    private synchronized JSONObject booking(Map<String, String> p) throws Exception {
        String name = p.get("account");
        Map<String, String> account = bookingAccounts.get(name);
        JSONObject out = new JSONObject();
        int result = 0;
        switch (p.get("mode")) {
            case "1": // 2 = the name is free
                result = account == null ? 2 : 1;
                break;
            case "2": // register the push token of a device; the first registration opens the account
            case "8": // connect a device to the account
                if (account == null) {
                    account = new HashMap<>();
                    bookingAccounts.put(name, account);
                }
                account.put("device:" + p.get("device_id"), p.getOrDefault("token", account.get("device:" + p.get("device_id"))));
                result = 1;
                break;
            case "3": // master data and salon details
                if (account != null) {
                    account.put("master_data", p.get("master_data"));
                    account.put("salon_name", p.get("salon_name"));
                    account.put("salon_tel", p.get("salon_tel"));
                    account.put("salon_email", p.get("salon_email"));
                    result = 1;
                }
                break;
            case "4": // a new PIN, pushed to the account's devices (kept here for the run to read)
                if (account != null) {
                    account.put("pin", String.format(Locale.US, "%04d", random.nextInt(10000)));
                    result = 1;
                }
                break;
            case "5":
                result = account != null && p.get("pin") != null && p.get("pin").equals(account.get("pin")) ? 1 : 0;
                break;
            case "6": // connect a device, proven by the PIN (or "existing" for a device already known)
                if (account != null && (p.get("pin").equals(account.get("pin"))
                        || ("existing".equals(p.get("pin")) && account.containsKey("device:" + p.get("device_id"))))) {
                    account.put("device:" + p.get("device_id"), p.get("token"));
                    result = 1;
                }
                break;
            case "7": { // rename: "token" holds the old name
                Map<String, String> old = bookingAccounts.get(p.get("token"));
                if (old != null && account == null) {
                    bookingAccounts.remove(p.get("token"));
                    bookingAccounts.put(name, old);
                    result = 1;
                }
                break;
            }
            case "9":
                if (account != null) {
                    out.put("salon_name", account.getOrDefault("salon_name", ""))
                            .put("salon_tel", account.getOrDefault("salon_tel", ""))
                            .put("salon_email", account.getOrDefault("salon_email", ""));
                    result = 1;
                }
                break;
            case "10":
                if (account != null) {
                    account.put("block_slot_data", p.get("block_slot_data"));
                    result = 1;
                }
                break;
            default:
                break;
        }
        return out.put("result_code", result);
    }
}
