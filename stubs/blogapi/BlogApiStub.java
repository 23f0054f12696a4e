/*
 * Stand-in for the blogging service's v3 web API, which can't be reached here: a small HTTP server
 * on 127.0.0.1 that keeps one user's blogs, posts and pages in memory, loaded from a JSON data file
 * (see sample.json), and serves the calls the app makes. It checks the access token it was started
 * with. It runs inside the Robolectric JVM, so it uses Android's org.json.
 */
package blogapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class BlogApiStub {

    private final String token;
    private final JSONObject data;
    private final HttpServer server;
    private int requests;
    private long nextId = 9000;

    /**
     * Loads the data file and listens on a free port of 127.0.0.1.
     */
    public BlogApiStub(String dataFile, String token) throws IOException, JSONException {
        this.token = token;
        this.data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The API root to point the app at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests have arrived. */
    public synchronized int requests() {
        return requests;
    }

    /** The stored posts or pages ("posts", "pages") of a blog, with their content. */
    public synchronized JSONArray items(String blogId, String kind) {
        JSONObject blog = blog(blogId);
        return blog == null ? null : blog.optJSONArray(kind);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requests++;
        int code;
        JSONObject answer;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = read(exchange.getRequestBody());
            // Only the access_token query parameter is read here. A token sent in an
            // Authorization: Bearer header, which Google's APIs also accept, gets 401 from this
            // stub.
            if (!token.equals(query.get("access_token"))) {
                code = 401;
                answer = error(401, "Invalid Credentials");
            } else {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/+"), query, body);
                code = answer == null ? 204 : answer.has("error") ? answer.getJSONObject("error").getInt("code") : 200;
            }
        } catch (JSONException e) {
            code = 400;
            answer = error(400, e.getMessage());
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, code == 204 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * path is the split request path: "", "users", "self", "blogs" or "", "blogs", b, kind[, id[, "revert"]].
     */
    private JSONObject route(String method, String[] path, Map<String, String> query, String body) throws JSONException {
        if (path.length == 4 && path[1].equals("users") && path[2].equals("self") && path[3].equals("blogs") && method.equals("GET")) {
            JSONArray blogs = data.getJSONArray("blogs");
            JSONArray items = new JSONArray();
            for (int i = 0; i < blogs.length(); i++) {
                JSONObject blog = blogs.getJSONObject(i);
                items.put(new JSONObject().put("id", blog.getString("id")).put("name", blog.getString("name")).put("url", blog.getString("url")));
            }
            return list(items);
        }
        if (path.length < 4 || !path[1].equals("blogs") || !(path[3].equals("posts") || path[3].equals("pages"))) {
            return error(404, "Not Found");
        }
        JSONObject blog = blog(path[2]);
        if (blog == null) {
            return error(404, "Blog not found");
        }
        String kind = path[3];
        JSONArray all = blog.getJSONArray(kind);
        if (path.length == 4) {
            if (method.equals("GET")) {
                JSONArray items = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject item = all.getJSONObject(i);
                    // List entries never carry content here, while the real posts.list returns
                    // bodies unless fetchBodies is false. maxResults and pageToken are ignored and
                    // no nextPageToken is sent, so every match comes in one answer.
                    if (query.get("status") == null || item.getString("status").equalsIgnoreCase(query.get("status"))) {
                        items.put(view(blog, kind, item, false));
                    }
                }
                return list(items);
            }
            if (method.equals("POST")) {
                JSONObject given = new JSONObject(body);
                String id = String.valueOf(nextId++);
                String now = now();
                String slug = given.optString("title").toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
                String url = blog.getString("url") + "/" + (kind.equals("posts") ? now.substring(0, 7).replace('-', '/') : "p") + "/" + (slug.isEmpty() ? id : slug) + ".html";
                JSONObject item = new JSONObject().put("id", id).put("title", given.optString("title")).put("content", given.optString("content"))
                        .put("status", "true".equals(query.get("isDraft")) ? "DRAFT" : "LIVE").put("published", now).put("updated", now).put("url", url);
                all.put(item);
                return view(blog, kind, item, true);
            }
            return error(405, "Method not allowed");
        }
        int index = -1;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(path[4])) {
                index = i;
            }
        }
        if (index < 0) {
            return error(404, "Not Found");
        }
        JSONObject item = all.getJSONObject(index);
        if (path.length == 6 && path[5].equals("revert") && method.equals("POST")) {
            item.put("status", "DRAFT");
            return view(blog, kind, item, true);
        }
        if (path.length != 5) {
            return error(404, "Not Found");
        }
        switch (method) {
            case "GET":
                return view(blog, kind, item, true);
            case "DELETE":
                all.remove(index);
                return null;
            case "PUT":
            case "PATCH":
                JSONObject given = new JSONObject(body);
                for (String field : new String[]{"title", "content"}) {
                    if (given.has(field) || method.equals("PUT")) {
                        item.put(field, given.optString(field));
                    }
                }
                if ("true".equals(query.get("publish"))) {
                    item.put("status", "LIVE");
                }
                item.put("updated", now());
                return view(blog, kind, item, true);
            default:
                return error(405, "Method not allowed");
        }
    }

    /** A post or page as the API shows it; a field that the store lacks is left out. */
    private JSONObject view(JSONObject blog, String kind, JSONObject item, boolean withContent) throws JSONException {
        JSONObject out = new JSONObject().put("kind", "blogger#" + kind.substring(0, 4))
                .put("author", new JSONObject().put("displayName", data.getString("author")))
                .put("blog", new JSONObject().put("id", blog.getString("id")));
        for (String field : new String[]{"id", "title", "published", "updated", "url", "status"}) {
            out.put(field, item.opt(field));
        }
        if (kind.equals("posts")) {
            out.put("replies", new JSONObject().put("totalItems", String.valueOf(item.optInt("replies"))));
        }
        if (withContent) {
            out.put("content", item.opt("content"));
        }
        return out;
    }

    private JSONObject blog(String id) {
        JSONArray blogs = data.optJSONArray("blogs");
        for (int i = 0; i < blogs.length(); i++) {
            if (blogs.optJSONObject(i).optString("id").equals(id)) {
                return blogs.optJSONObject(i);
            }
        }
        return null;
    }

    /** A list answer; "items" is left out when there are none. */
    private static JSONObject list(JSONArray items) throws JSONException {
        JSONObject out = new JSONObject();
        return items.length() == 0 ? out : out.put("items", items);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                out.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
