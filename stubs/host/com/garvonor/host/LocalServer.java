package com.garvonor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the servers the app talks to, in memory on this machine: each https://host/path
 * the app calls is served here as /host/path (App.SERVER_PROPERTY points the app here). Users are
 * known by the access token that the device's AccountManager hands out for them.
 */
public class LocalServer {
    /** One request: its method, path below the host, query and form fields, body and user. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;
        public final String user;

        Call(String method, String path, Map<String, String> params, String body, String user) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
            this.user = user;
        }
    }

    /** An answer: a status and a JSON body. */
    public static final class Reply {
        final int status;
        final String json;

        public Reply(int status, String json) {
            this.status = status;
            this.json = json;
        }
    }

    public interface Api {
        Reply handle(Call call) throws IOException;
    }

    private final HttpServer mServer;
    private final Map<String, String> mUsers = new ConcurrentHashMap<>();
    private final Map<String, Api> mApis = new LinkedHashMap<>();
    public final TasksApi tasks = new TasksApi();
    public final BackendApi backend = new BackendApi();
    public final SharingApi sharing = new SharingApi(tasks);
    public final StoreApi store;
    public final CalendarApi calendar = new CalendarApi();
    /** The calls this answers true for fail with 503, as when a server is briefly down. */
    public volatile java.util.function.Predicate<Call> refuse;

    /** storeKey: the key the store signs purchases with, as the store server knows it. */
    public LocalServer(PublicKey storeKey) throws IOException {
        store = new StoreApi(mUsers, storeKey);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mApis.put("/www.googleapis.com/tasks/v1/", tasks);
        mApis.put("/www.googleapis.com/calendar/v3/", calendar);
        for (String prefix : BackendApi.PREFIXES) mApis.put(prefix, backend);
        mApis.put(SharingApi.PREFIX, sharing);
        mApis.put(StoreApi.PREFIX, store);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Makes token the access token of the user with this email. */
    public void addUser(String email, String token) {
        mUsers.put(token, email);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            byte[] raw = readAll(in);
            String body = new String(raw, StandardCharsets.UTF_8);
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) params.putAll(parseForm(body));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Google's APIs refuse a missing or unknown bearer token with 401, but here it is not
            // refused: the call goes on with a null user, and each Api decides what to answer.
            String user = auth != null && auth.startsWith("Bearer ") ? mUsers.get(auth.substring(7)) : null;
            reply = new Reply(404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
            for (Map.Entry<String, Api> api : mApis.entrySet()) {
                if (path.startsWith(api.getKey())) {
                    Call call = new Call(exchange.getRequestMethod(), path.substring(api.getKey().length()), params, body, user);
                    reply = refuse != null && refuse.test(call)
                            ? new Reply(503, "{\"error\":{\"code\":503,\"message\":\"Backend Error\"}}")
                            : api.getValue().handle(call);
                    break;
                }
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = new Reply(500, "{\"error\":{\"code\":500,\"message\":\"" + e + "\"}}");
        }
        byte[] out = reply.json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return out;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }
}
