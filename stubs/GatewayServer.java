/*
 * Stand-in for the real gateway server, which can't be had here. A small JDK-only HTTP server
 * that queues SMS and an admin notice for one device key and records the reports of the app.
 * Start it by hand with: java stubs/GatewayServer.java <port> <device-key> (README: its requests)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GatewayServer {

    private final String deviceKey;
    private final List<String> queue = new ArrayList<>();
    private final StringBuilder reports = new StringBuilder();
    private String notice = "";
    private int nextId = 1;
    public final HttpServer server;

    public GatewayServer(int port, String deviceKey) throws IOException {
        this.deviceKey = deviceKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new GatewayServer(Integer.parseInt(args[0]), args[1]);
    }

    public synchronized String queue(String to, String text) {
        String id = String.valueOf(nextId++);
        queue.add("{\"id\":" + quote(id) + ",\"to\":" + quote(to) + ",\"text\":" + quote(text) + "}");
        return id;
    }

    public synchronized void setNotice(String text) {
        notice = text;
    }

    public synchronized String reports() {
        return reports.toString();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String body = "ok";
        if (path.matches("/pending|/report") && !deviceKey.equals(form.get("key"))) {
            code = 403;
            body = "unknown device key";
        } else if (path.equals("/pending")) {
            body = "{\"messages\":[" + String.join(",", queue) + "],\"notice\":" + quote(notice) + "}";
            queue.clear();
        } else if (path.equals("/report")) {
            reports.append(form.get("id")).append(' ').append(form.get("status")).append('\n');
        } else if (path.equals("/queue")) {
            body = queue(form.get("to"), form.get("text"));
        } else if (path.equals("/notice")) {
            setNotice(form.get("text"));
        } else if (path.equals("/reports")) {
            body = reports();
        } else {
            code = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String quote(String s) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : s.toCharArray()) json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return json.append('"').toString();
    }
}
