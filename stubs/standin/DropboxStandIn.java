/*
 * Stand-in for the Dropbox API v2 server, run on this machine: the RPC, upload and download
 * endpoints that the app's backup, multi-device sync, image sync and account screens call
 * (uploads and upload sessions, list, metadata, download, move, delete, account info, space
 * usage, token revoke). Files are kept in a folder; only the tokens it issued are accepted. The
 * app reaches it through the system property tapgroom.dropbox.url, read in DropboxClientFactory.
 * Signing in needs a browser these machines lack: a run stores a token from issueToken() where
 * the app keeps the one it gets after sign-in.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class DropboxStandIn extends HttpStandIn {
    private static final long ALLOCATED = 2L * 1024 * 1024 * 1024;
    private final File root;
    private final Set<String> tokens = new HashSet<>();
    /** display path by lower-case path, for every file kept */
    private final Map<String, String> files = new HashMap<>();
    private final Map<String, Long> modified = new HashMap<>();
    private final Map<String, byte[]> sessions = new HashMap<>();
    private final Map<String, JSONArray> batchJobs = new HashMap<>();
    private int revision;

    public DropboxStandIn(int port, File root) throws IOException {
        super(port);
        this.root = root;
        root.mkdirs();
    }

    /** A token this server accepts, as the sign-in would hand one to the app. */
    public synchronized String issueToken() {
        String token = "sl." + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    public File fileFor(String path) {
        return new File(root, path.toLowerCase(Locale.ROOT));
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            reply(exchange, 401, "application/json", "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
            return;
        }
        String headerArg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JSONObject arg = headerArg != null ? new JSONObject(headerArg)
                : (text.isEmpty() || text.equals("null") ? new JSONObject() : new JSONObject(text));
        switch (path) {
            case "/2/users/get_current_account":
                json(exchange, account());
                break;
            case "/2/users/get_space_usage": {
                long used = 0;
                for (String lower : files.keySet()) {
                    used += fileFor(lower).length();
                }
                json(exchange, new JSONObject().put("used", used)
                        .put("allocation", new JSONObject().put(".tag", "individual").put("allocated", ALLOCATED)));
                break;
            }
            case "/2/auth/token/revoke":
                tokens.remove(auth.replaceFirst("^Bearer ", ""));
                reply(exchange, 200, "application/json", "null");
                break;
            case "/2/files/upload":
                // The file is always overwritten, and the commit's mode, autorename and
                // client_modified are ignored; under Dropbox's default add mode, an existing path
                // would instead give a conflict.
                json(exchange, store(arg.getString("path"), body));
                break;
            case "/2/files/upload_session/start": {
                String id = UUID.randomUUID().toString();
                sessions.put(id, body);
                json(exchange, new JSONObject().put("session_id", id));
                break;
            }
            case "/2/files/upload_session/append_v2": {
                JSONObject cursor = arg.getJSONObject("cursor");
                if (!append(exchange, cursor, body)) {
                    break;
                }
                reply(exchange, 200, "application/json", "null");
                break;
            }
            case "/2/files/upload_session/finish": {
                JSONObject cursor = arg.getJSONObject("cursor");
                if (append(exchange, cursor, body)) {
                    json(exchange, store(arg.getJSONObject("commit").getString("path"), sessions.remove(cursor.getString("session_id"))));
                }
                break;
            }
            case "/2/files/upload_session/finish_batch": {
                JSONArray results = new JSONArray();
                JSONArray entries = arg.getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    byte[] data = sessions.remove(entry.getJSONObject("cursor").getString("session_id"));
                    results.put(store(entry.getJSONObject("commit").getString("path"), data).put(".tag", "success"));
                }
                String job = "dbjid:" + UUID.randomUUID();
                batchJobs.put(job, results);
                json(exchange, new JSONObject().put(".tag", "async_job_id").put("async_job_id", job));
                break;
            }
            case "/2/files/upload_session/finish_batch/check": {
                JSONArray results = batchJobs.get(arg.getString("async_job_id"));
                if (results == null) {
                    conflict(exchange, "invalid_async_job_id", new JSONObject().put(".tag", "invalid_async_job_id"));
                } else {
                    json(exchange, new JSONObject().put(".tag", "complete").put("entries", results));
                }
                break;
            }
            case "/2/files/download": {
                String lower = arg.getString("path").toLowerCase(Locale.ROOT);
                if (!files.containsKey(lower)) {
                    notFound(exchange);
                    break;
                }
                exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(lower).toString());
                reply(exchange, 200, "application/octet-stream", Files.readAllBytes(fileFor(lower).toPath()));
                break;
            }
            case "/2/files/get_metadata": {
                String lower = arg.getString("path").toLowerCase(Locale.ROOT);
                if (files.containsKey(lower)) {
                    json(exchange, metadata(lower));
                } else if (!children(lower, true).isEmpty()) {
                    json(exchange, folder(lower));
                } else {
                    notFound(exchange);
                }
                break;
            }
            case "/2/files/list_folder":
            case "/2/files/list_folder/continue": {
                // The cursor only names the folder, so continue lists the folder again, and
                // non-recursively since its arg has no recursive flag, rather than the changes
                // since the cursor as Dropbox does; has_more is always false, so there is no
                // paging.
                String lower = path.endsWith("continue") ? arg.getString("cursor").substring("cursor:".length())
                        : arg.getString("path").toLowerCase(Locale.ROOT);
                boolean recursive = arg.optBoolean("recursive", false);
                JSONArray entries = new JSONArray();
                // Only files are listed: folders, which Dropbox also returns as entries, exist
                // here only as path prefixes of stored files.
                for (String child : children(lower, recursive)) {
                    entries.put(metadata(child));
                }
                json(exchange, new JSONObject().put("entries", entries).put("cursor", "cursor:" + lower).put("has_more", false));
                break;
            }
            case "/2/files/delete":
            case "/2/files/delete_v2": {
                String lower = arg.getString("path").toLowerCase(Locale.ROOT);
                List<String> gone = files.containsKey(lower) ? List.of(lower) : children(lower, true);
                if (gone.isEmpty()) {
                    notFound(exchange);
                    break;
                }
                JSONObject meta = files.containsKey(lower) ? metadata(lower) : folder(lower);
                for (String each : gone) {
                    fileFor(each).delete();
                    files.remove(each);
                }
                json(exchange, path.endsWith("v2") ? new JSONObject().put("metadata", meta) : meta);
                break;
            }
            case "/2/files/move":
            case "/2/files/move_v2": {
                String from = arg.getString("from_path").toLowerCase(Locale.ROOT);
                String to = arg.getString("to_path");
                List<String> moving = files.containsKey(from) ? List.of(from) : children(from, true);
                if (moving.isEmpty()) {
                    notFound(exchange);
                    break;
                }
                for (String each : moving) {
                    byte[] data = Files.readAllBytes(fileFor(each).toPath());
                    fileFor(each).delete();
                    String display = files.remove(each);
                    // Unlike Dropbox, an existing file at the target path is overwritten instead
                    // of failing with a conflict.
                    store(to + display.substring(from.length()), data);
                }
                String toLower = to.toLowerCase(Locale.ROOT);
                JSONObject meta = files.containsKey(toLower) ? metadata(toLower) : folder(toLower);
                json(exchange, path.endsWith("v2") ? new JSONObject().put("metadata", meta) : meta);
                break;
            }
            default:
                reply(exchange, 400, "text/plain", "Unknown API function: " + path);
        }
    }

    private boolean append(HttpExchange exchange, JSONObject cursor, byte[] body) throws Exception {
        byte[] sofar = sessions.get(cursor.getString("session_id"));
        // An unknown session is reported as an incorrect offset with correct_offset 0, where
        // Dropbox answers with a not_found lookup error.
        if (sofar == null || sofar.length != cursor.getLong("offset")) {
            conflict(exchange, "incorrect_offset", new JSONObject().put(".tag", "incorrect_offset")
                    .put("correct_offset", sofar == null ? 0 : sofar.length));
            return false;
        }
        byte[] joined = new byte[sofar.length + body.length];
        System.arraycopy(sofar, 0, joined, 0, sofar.length);
        System.arraycopy(body, 0, joined, sofar.length, body.length);
        sessions.put(cursor.getString("session_id"), joined);
        return true;
    }

    private JSONObject store(String path, byte[] data) throws Exception {
        String lower = path.toLowerCase(Locale.ROOT);
        File file = fileFor(lower);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        files.put(lower, path);
        modified.put(lower, System.currentTimeMillis());
        revision++;
        return metadata(lower);
    }

    private List<String> children(String folderLower, boolean recursive) {
        String prefix = folderLower.equals("/") || folderLower.isEmpty() ? "/" : folderLower + "/";
        List<String> found = new ArrayList<>();
        for (String lower : files.keySet()) {
            if (lower.startsWith(prefix) && (recursive || lower.indexOf('/', prefix.length()) < 0)) {
                found.add(lower);
            }
        }
        found.sort(null);
        return found;
    }

    private JSONObject metadata(String lower) throws Exception {
        String display = files.get(lower);
        String when = timestamp(modified.get(lower));
        // Both times are the server's store time, and rev is the global store count at the moment
        // of the call, so every file shows the same rev, unlike Dropbox's per-file revisions; the
        // id comes from the path's hash, so it changes on a move, where a Dropbox id does not.
        return new JSONObject().put(".tag", "file").put("name", display.substring(display.lastIndexOf('/') + 1))
                .put("id", "id:" + Integer.toHexString(lower.hashCode())).put("path_lower", lower).put("path_display", display)
                .put("client_modified", when).put("server_modified", when)
                .put("rev", String.format(Locale.US, "%015x", (long) revision)).put("size", fileFor(lower).length())
                .put("is_downloadable", true);
    }

    private static JSONObject folder(String lower) throws Exception {
        return new JSONObject().put(".tag", "folder").put("name", lower.substring(lower.lastIndexOf('/') + 1))
                .put("id", "id:" + Integer.toHexString(lower.hashCode())).put("path_lower", lower).put("path_display", lower);
    }

    private static JSONObject account() throws Exception {
        JSONObject name = new JSONObject().put("given_name", "Salon").put("surname", "Owner").put("familiar_name", "Salon")
                .put("display_name", "Salon Owner").put("abbreviated_name", "SO");
        // Every accepted token gets this same fixed account, not one tied to the token.
        return new JSONObject().put("account_id", "dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")
                .put("name", name).put("email", "owner@salon.example").put("email_verified", true).put("disabled", false)
                .put("locale", "en").put("referral_link", "http://localhost/referral").put("is_paired", false)
                .put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1"));
    }

    private static String timestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static void json(HttpExchange exchange, JSONObject object) throws Exception {
        reply(exchange, 200, "application/json", object.toString());
    }

    private static void notFound(HttpExchange exchange) throws Exception {
        conflict(exchange, "path/not_found/", new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found")));
    }

    private static void conflict(HttpExchange exchange, String summary, JSONObject error) throws Exception {
        reply(exchange, 409, "application/json", new JSONObject().put("error_summary", summary).put("error", error).toString());
    }
}
