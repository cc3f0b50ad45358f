// Stand-in for the licence and update server (the real one can't be had): a small HTTP server on 127.0.0.1.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens at a free port, for the hosts in TeamsListActivity.urls, and reads the app's POST form.
 * A licence request is always refused with an "error" field, so no licence is ever issued. An update
 * request (it has "app") gets the newest version published for its "app" and "channel".
 */
public class ServerStandIn {
    /** The form of every request received, in order. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> versions = new HashMap<>();
    private final HttpServer server;

    public ServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void publish(String app, String channel, int version) {
        versions.merge(app + "/" + channel, version, Math::max);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty())
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        requests.add(form);
        Integer ver;
        synchronized (this) {
            ver = versions.get(form.get("app") + "/" + form.get("channel"));
        }
        String json = !form.containsKey("app") ? "{\"error\":\"no licence\"}"
                : ver == null ? "{\"error\":\"no version\"}"
                : "{\"ver\":" + ver + ",\"url\":\"" + url() + "\"}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
