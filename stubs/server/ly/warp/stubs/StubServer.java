/*
 * Stand-in for the library's server, which can't be had here: a small HTTP server on 127.0.0.1
 * for the tests and the README's start. It registers devices, stores analytics events, adds up
 * steps and answers the context calls from its data file (stubs/server/data.json). A context body
 * is {"<section>": {"action": "<list>", filters...}}: the list named by the action (the server's,
 * or on /oauth the signed-in user's) is answered, keeping the items that match every filter; a
 * filter under a plural name holds the values allowed for the singular field, and "exclude" holds
 * [{"field", "value": [...]}] of values left out.
 */
package ly.warp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    /** The analytics events received from registered devices. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    private final JSONObject data;
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Every request received: {"method", "path", "headers" (lower-case names), "body"}. */
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> steps = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StubServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received on paths that contain pathPart, oldest first. */
    public List<JSONObject> received(String pathPart) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject request : requests) {
            if (request.optString("path").contains(pathPart))
                found.add(request);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = "application/json";
        String answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            requests.add(new JSONObject().put("method", exchange.getRequestMethod()).put("path", path)
                    .put("headers", headers).put("body", body));

            String[] parts = path.split("/");
            if (path.startsWith("/api/session/")) {
                type = "text/html";
                answer = "<html><body><h1>Session " + parts[3] + "</h1></body></html>";
            } else if (path.matches("/api/mobile/v2/[^/]+/register/")) {
                String webId = "web-" + UUID.randomUUID();
                devices.put(webId, UUID.randomUUID().toString());
                answer = status(1).put("context", new JSONObject().put("web_id", webId)
                        .put("api_key", devices.get(webId))).toString();
            } else if (path.matches("/api/async/analytics/[^/]+/")) {
                answer = analytics(body).toString();
            } else if (path.matches("/api/mobile/v2/[^/]+/context/")) {
                answer = context(data, body).toString();
            } else if (path.matches("/oauth/[^/]+/context")) {
                JSONObject user = user(headers.optString("authorization"));
                if (user == null) {
                    code = 401;
                    answer = status(0).put("msg", "unknown token").toString();
                } else if (body.has("pacing")) {
                    answer = pacing(user.getString("access_token"), body.getJSONObject("pacing")).toString();
                } else {
                    answer = context(user, body).toString();
                }
            } else {
                code = 404;
                answer = status(0).put("msg", "no such call").toString();
            }
        } catch (JSONException e) {
            code = 400;
            answer = "{\"status\":0,\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    /** Status 9 tells a device that its web id is not registered here. */
    private JSONObject analytics(JSONObject body) throws JSONException {
        if (!devices.containsKey(body.optString("web_id")))
            return status(9);
        JSONArray sent = body.getJSONArray("events");
        for (int i = 0; i < sent.length(); i++)
            events.add(sent.getJSONObject(i));
        return status(1);
    }

    private JSONObject user(String authorization) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (authorization.equals("Bearer " + users.getJSONObject(i).getString("access_token")))
                return users.getJSONObject(i);
        }
        return null;
    }

    /** Adds the counter to the user's total of the date's day. */
    private JSONObject pacing(String token, JSONObject request) throws JSONException {
        if (!request.has("counter") || !request.has("date"))
            return status(0).put("msg", "counter and date are required");
        String day = request.getString("date").split(" ")[0];
        int total = steps.merge(token + " " + day, request.getInt("counter"), Integer::sum);
        return status(1).put("result", new JSONObject().put("date", day).put("steps", total));
    }

    private static JSONObject context(JSONObject source, JSONObject body) throws JSONException {
        if (body.length() != 1)
            return status(0).put("msg", "one section expected");
        JSONObject request = body.getJSONObject(body.keys().next());
        JSONArray items = source.optJSONArray(request.optString("action"));
        if (items == null)
            return status(0).put("msg", "unknown action");
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (matches(items.getJSONObject(i), request))
                result.put(items.getJSONObject(i));
        }
        return status(1).put("result", result);
    }

    private static boolean matches(JSONObject item, JSONObject request) throws JSONException {
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object wanted = request.get(key);
            if (key.equals("exclude")) {
                JSONArray excludes = (JSONArray) wanted;
                for (int i = 0; i < excludes.length(); i++) {
                    JSONObject exclude = excludes.getJSONObject(i);
                    if (contains(exclude.getJSONArray("value"), item.opt(exclude.getString("field"))))
                        return false;
                }
            } else if (wanted instanceof JSONArray) {
                if (!contains((JSONArray) wanted, item.opt(key.replaceAll("s$", ""))))
                    return false;
            } else if (!key.equals("action") && !wanted.equals(item.opt(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(JSONArray values, Object value) {
        for (int i = 0; i < values.length(); i++) {
            if (values.opt(i).equals(value))
                return true;
        }
        return false;
    }
}
