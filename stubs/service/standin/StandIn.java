// Stands in for the hosted serverless Spark service (API 2023-08-08), the workspace's OSS bucket and the
// instance metadata service, on loopback only, for tests and local runs. State lives in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves three loopback HTTP servers from process memory: the service API over TLS with the key
 * from a bundled keystore, an object store and an instance metadata endpoint. API requests are
 * matched against routes registered by the session and job-run classes, and the first match
 * answers. A request is let in when its access key id header names a known key, and no request
 * signature is checked, whereas the hosted service verifies signed requests.
 */
public class StandIn {
    public static final int API_PORT = 18443, OSS_PORT = 80, METADATA_PORT = 18100;
    public static final String WORKSPACE_ID = "w-standin", BUCKET = "standin-bucket", ROLE = "standin-role";
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> KEYS = ConcurrentHashMap.newKeySet();
    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();
    private static final List<Object[]> ROUTES = new CopyOnWriteArrayList<>();
    private static final Pattern WORKSPACE_PATH = Pattern.compile("/api/v1/workspaces/([^/]+)(/.*)?");
    private static boolean started;

    @FunctionalInterface
    public interface ApiHandler { Object handle(ApiRequest request) throws Exception; }

    public static final class ApiRequest {
        public final String method;
        public final Matcher path;
        public final Map<String, String> query;
        public final String body;

        ApiRequest(String method, Matcher path, Map<String, String> query, String body) {
            this.method = method; this.path = path; this.query = query; this.body = body;
        }

        public <T> T body(Class<T> type) { return GSON.fromJson(body == null || body.isEmpty() ? "{}" : body, type); }

        /** The query as a request model: String fields take the text, others its JSON (lists, objects, numbers). */
        public <T> T query(Class<T> type) {
            JsonObject o = new JsonObject();
            query.forEach((k, v) -> {
                JsonElement e = new JsonPrimitive(v);
                if (!isStringField(type, k)) {
                    try { e = JsonParser.parseString(v); } catch (RuntimeException ignored) { }
                }
                o.add(k, e);
            });
            return GSON.fromJson(o, type);
        }
    }

    public static class ApiError extends RuntimeException {
        public final int status;
        public final String code;

        public ApiError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    public static void route(String method, String pathRegex, ApiHandler handler) {
        ROUTES.add(new Object[]{method, Pattern.compile(pathRegex), handler});
    }

    public static byte[] getObject(String bucket, String key) { return OBJECTS.get(bucket + "/" + key); }

    /** Random lower-case hex digits, at most 32, for ids and keys. */
    static String hex(int length) { return UUID.randomUUID().toString().replace("-", "").substring(0, length); }

    public static synchronized void start() throws Exception {
        if (started) return;
        KEYS.add("standin-ak");
        JobRuns.register();
        Sessions.register();
        route("GET", "/webui/jobRuns/([^/]+)", r -> JobRuns.record(r.path.group(1)));

        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(locate("stubs/standin.jks"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", API_PORT), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/", StandIn::api);
        HttpServer oss = HttpServer.create(new InetSocketAddress("127.0.0.1", OSS_PORT), 0);
        oss.createContext("/", StandIn::oss);
        HttpServer meta = HttpServer.create(new InetSocketAddress("127.0.0.1", METADATA_PORT), 0);
        meta.createContext("/", StandIn::metadata);
        for (HttpServer s : List.of(api, oss, meta)) {
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        started = true;
        System.out.println("stand-in up: API https://127.0.0.1:" + API_PORT + ", OSS http://127.0.0.1:" + OSS_PORT
                + ", metadata http://127.0.0.1:" + METADATA_PORT);
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /** A file of the project: found from where this class was loaded (target/test-classes), else from the working directory. */
    static File locate(String relative) {
        try {
            File dir = new File(StandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                if (new File(dir, relative).exists()) return new File(dir, relative);
            }
        } catch (Exception ignored) { }
        return new File(relative);
    }

    private static boolean isStringField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try { return c.getDeclaredField(name).getType() == String.class; } catch (NoSuchFieldException ignored) { }
        }
        return false;
    }

    private static void api(HttpExchange ex) {
        int status = 200;
        Object answer;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/webui/") && !KEYS.contains(String.valueOf(ex.getRequestHeaders().getFirst("x-acs-accesskey-id")))) {
                throw new ApiError(401, "InvalidAccessKeyId", "The access key id is not known: " + ex.getRequestHeaders().getFirst("x-acs-accesskey-id"));
            }
            Matcher ws = WORKSPACE_PATH.matcher(path);
            // Only the one fixed workspace id exists, so a path under any other workspace gets 404
            // WorkspaceNotFound, whereas the hosted service knows each workspace of the account.
            if (ws.matches() && ws.group(2) != null && !ws.group(1).equals(WORKSPACE_ID)) {
                throw new ApiError(404, "WorkspaceNotFound", "No workspace " + ws.group(1));
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = null;
            boolean found = false;
            for (Object[] route : ROUTES) {
                Matcher m = ((Pattern) route[1]).matcher(path);
                if (route[0].equals(ex.getRequestMethod()) && m.matches()) {
                    answer = ((ApiHandler) route[2]).handle(new ApiRequest(ex.getRequestMethod(), m, parseQuery(ex.getRequestURI().getRawQuery()), body));
                    found = true;
                    break;
                }
            }
            if (!found) throw new ApiError(404, "NotFound", "No API " + ex.getRequestMethod() + " " + path);
        } catch (ApiError e) {
            status = e.status;
            answer = Map.of("code", e.code, "message", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            status = 500;
            answer = Map.of("code", "InternalError", "message", String.valueOf(e));
        }
        reply(ex, status, "application/json", GSON.toJson(answer == null ? Map.of() : answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void oss(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String key = path.length() > 1 ? path.substring(1) : "";
        try {
            if (!KEYS.contains(String.valueOf(ex.getRequestHeaders().getFirst("x-acs-accesskey-id")))) {
                reply(ex, 403, "text/plain", "InvalidAccessKeyId".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (key.indexOf('/') <= 0 || key.endsWith("/")) {
                reply(ex, 400, "text/plain", ("InvalidObjectName: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            switch (ex.getRequestMethod()) {
                // Any bucket name is accepted on PUT and no bucket has to exist first, whereas the
                // hosted object store answers NoSuchBucket for a bucket that doesn't exist.
                case "PUT" -> { OBJECTS.put(key, ex.getRequestBody().readAllBytes()); reply(ex, 200, "text/plain", new byte[0]); }
                case "GET" -> {
                    byte[] data = OBJECTS.get(key);
                    if (data == null) reply(ex, 404, "text/plain", ("NoSuchKey: " + key).getBytes(StandardCharsets.UTF_8));
                    else reply(ex, 200, "application/octet-stream", data);
                }
                case "DELETE" -> { OBJECTS.remove(key); reply(ex, 204, "text/plain", null); }
                default -> reply(ex, 405, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void metadata(HttpExchange ex) {
        String prefix = "/latest/meta-data/ram/security-credentials/", path = ex.getRequestURI().getPath();
        if (path.equals(prefix)) {
            reply(ex, 200, "text/plain", (ROLE + "\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(prefix + ROLE)) {
            // Each fetch mints a new key id and adds it to the known keys for the life of the
            // process, regardless of the six-hour Expiration it reports, whereas real temporary
            // credentials stop working when they expire.
            String ak = "STS." + hex(32);
            KEYS.add(ak);
            Map<String, String> creds = new LinkedHashMap<>();
            creds.put("AccessKeyId", ak);
            creds.put("AccessKeySecret", hex(32));
            creds.put("SecurityToken", "standin-token-" + UUID.randomUUID());
            creds.put("Expiration", Instant.now().plusSeconds(6 * 3600).toString());
            creds.put("Code", "Success");
            reply(ex, 200, "application/json", GSON.toJson(creds).getBytes(StandardCharsets.UTF_8));
        } else {
            reply(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) ex.getResponseBody().write(body);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }
}
