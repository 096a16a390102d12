/*
 * Stand-in for the VPN provider's API server (getip.php and status.php under /api350/), which
 * cannot be had here. VpnService reaches it when the system property zalnebex.api names its base
 * address, for instance http://127.0.0.1:PORT.
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class ProviderApiServer {
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*");

    private final HttpServer server;

    private ProviderApiServer(HttpServer server) {
        this.server = server;
    }

    /** Serves on 127.0.0.1 at this port (0: any free one). */
    public static ProviderApiServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api350/getip.php",
                exchange -> answer(exchange, exchange.getRemoteAddress().getAddress().getHostAddress()));
        server.createContext("/api350/status.php", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String ip = query.getOrDefault("ip", "");
            boolean known = isIpAddress(ip) && !query.getOrDefault("device_id", "").isEmpty();
            answer(exchange, known ? "1" : "0");
        });
        server.start();
        return new ProviderApiServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static boolean isIpAddress(String text) {
        if (IPV4.matcher(text).matches()) {
            return true;
        }
        try {
            // A literal with a colon is parsed as IPv6 without any name lookup.
            return IPV6.matcher(text).matches() && InetAddress.getByName(text) != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
