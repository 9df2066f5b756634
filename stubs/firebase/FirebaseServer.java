// Stand-in for the Firebase Realtime Database REST server: an in-memory database served on 127.0.0.1.
package firebase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FirebaseServer {

    public final HttpServer server;
    public final String secret;
    public Object root = null;
    public JSONObject rules;
    public long lastKey = 0;
    public final Map<OutputStream, List<String>> listeners = new HashMap<>();

    // Starts on a free port; only ?auth=<secret> reads and writes the rules.
    public FirebaseServer(String secret) throws Exception {
        this.secret = secret;
        rules = new JSONObject("{\"rules\":{\".read\":true,\".write\":true}}");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The URL uses plain HTTP, whereas Firebase serves its REST endpoints over HTTPS.
     */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && query.contains("x-http-method-override=")) {
            method = query.replaceAll(".*x-http-method-override=(\\w+).*", "$1");
        }
        List<String> path = new ArrayList<>();
        for (String part : exchange.getRequestURI().getPath().replaceAll("\\.json$", "").split("/")) {
            if (!part.isEmpty()) path.add(part);
        }
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object value = body.isEmpty() ? null : new JSONTokener(body).nextValue();
            // Only a timestamp placeholder that is the whole request body is replaced, whereas
            // Firebase replaces {".sv":"timestamp"} wherever it appears in the written data.
            if (value instanceof JSONObject && "timestamp".equals(((JSONObject) value).opt(".sv"))) {
                value = System.currentTimeMillis();
            }
            if (String.join("/", path).equals(".settings/rules")) {
                if (!Arrays.asList(query.split("&")).contains("auth=" + secret)) {
                    reply(exchange, 401, "{\"error\":\"Permission denied\"}"); return;
                }
                // Rules are stored and echoed back, but no request is ever checked against them,
                // unlike Firebase, which denies reads and writes the rules forbid.
                if (method.equals("PUT")) rules = (JSONObject) value;
                reply(exchange, 200, rules.toString()); return;
            }
            if ("text/event-stream".equals(exchange.getRequestHeaders().getFirst("Accept"))) {
                exchange.sendResponseHeaders(200, 0);
                listeners.put(exchange.getResponseBody(), path);
                send(exchange.getResponseBody(), "put", "/", get(path));
                return;
            }
            switch (method) {
                case "GET":
                    Object node = get(path);
                    if (node instanceof JSONObject && query.contains("shallow=true")) {
                        JSONObject keys = new JSONObject();
                        for (Iterator<String> it = ((JSONObject) node).keys(); it.hasNext(); ) keys.put(it.next(), true);
                        node = keys;
                    }
                    reply(exchange, 200, json(node)); return;
                case "PUT":
                    root = set(root, path, value);
                    changed("put", path, value);
                    reply(exchange, 200, json(value)); return;
                case "POST":
                    lastKey = Math.max(lastKey + 1, System.currentTimeMillis() * 1000);
                    // Push keys here are "-" followed by a decimal counter, unlike Firebase's
                    // 20-character push IDs built from a timestamp and random characters.
                    path.add("-" + lastKey);
                    root = set(root, path, value);
                    changed("put", path, value);
                    reply(exchange, 200, new JSONObject().put("name", "-" + lastKey).toString()); return;
                case "PATCH":
                    JSONObject changes = (JSONObject) value;
                    for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
                        String key = it.next();
                        List<String> below = new ArrayList<>(path);
                        below.addAll(Arrays.asList(key.split("/")));
                        root = set(root, below, changes.get(key));
                    }
                    changed("patch", path, value);
                    reply(exchange, 200, json(value)); return;
                case "DELETE":
                    root = set(root, path, null);
                    changed("put", path, null);
                    reply(exchange, 200, "null"); return;
                default:
                    reply(exchange, 405, "{\"error\":\"Method not allowed\"}");
            }
        } catch (Exception e) {
            reply(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    public Object get(List<String> path) {
        Object node = root;
        for (String key : path) node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
        return node;
    }

    // Sets value at path below node and returns the node; null, or an emptied object, removes it.
    public Object set(Object node, List<String> path, Object value) throws Exception {
        if (path.isEmpty()) {
            return JSONObject.NULL.equals(value) || value instanceof JSONObject && ((JSONObject) value).length() == 0 ? null : value;
        }
        JSONObject object = node instanceof JSONObject ? (JSONObject) node : new JSONObject();
        object.put(path.get(0), set(object.opt(path.get(0)), path.subList(1, path.size()), value));
        return object.length() == 0 ? null : object;
    }

    // Tells each stream at or above path of the write; a stream whose client left is dropped.
    public void changed(String event, List<String> path, Object data) {
        listeners.entrySet().removeIf(listener -> {
            List<String> node = listener.getValue();
            if (path.size() < node.size() || !path.subList(0, node.size()).equals(node)) return false;
            return !send(listener.getKey(), event, "/" + String.join("/", path.subList(node.size(), path.size())), data);
        });
    }

    public static boolean send(OutputStream stream, String event, String path, Object data) {
        try {
            JSONObject message = new JSONObject().put("path", path).put("data", data == null ? JSONObject.NULL : data);
            stream.write(("event: " + event + "\ndata: " + message + "\n\n").getBytes(StandardCharsets.UTF_8));
            stream.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String json(Object value) {
        if (value instanceof String) return JSONObject.quote((String) value);
        return JSONObject.NULL.equals(value) ? "null" : value.toString();
    }

    public static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
