// Stand-in for the content server (dashboard + player API) that the boxes talk to. It is not that
// server: it serves one data folder on loopback and keeps the boxes it has seen in memory.
//   GET  /api/player_feed.php[?display=CODE]  {"ok":true,"data":<displays/CODE.json>} (play.json
//        without a display), prayer.server_now set to now; 404 when there is no such file
//   GET  /<path>                                a static file of the data folder
//   POST /api/box.php                           the box heartbeat (Authorization: Bearer <token>)
//   GET  /public/pair.php?code=PAIR&display=CODE  pairs the box holding that code
//   GET  /public/pin.php?box=ID&pin=1234          queues a new administrator PIN for the box
//   GET  /public/recovery.php?box=ID&challenge=C  the offline PIN recovery code
// Run: mvn -q test-compile exec:java -Dexec.args="PORT DATA_FOLDER"
package com.mideto.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class ContentServer {
    private static final class Box {
        final String token;
        String pairCode, secret, display;
        JSONObject pinCommand;

        Box(String token) {
            this.token = token;
        }
    }

    private final File data;
    private final Map<String, Box> boxes = new HashMap<>();
    private HttpServer server;

    public ContentServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        ContentServer stand = new ContentServer(new File(args.length > 1 ? args[1] : "stubs/server-data"));
        int port = stand.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Content server stand-in on http://127.0.0.1:" + port + " serving " + stand.data.getAbsolutePath());
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception error) {
                send(exchange, 500, "text/plain", String.valueOf(error.getMessage()).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/api/player_feed.php": {
                String display = query.get("display");
                File file = display == null ? new File(data, "play.json") : displayFile(display);
                if (file == null || !file.isFile()) {
                    text(exchange, 404, "No such display");
                    return;
                }
                JSONObject feed = new JSONObject(Files.readString(file.toPath()));
                JSONObject prayer = feed.optJSONObject("prayer");
                if (prayer != null) prayer.put("server_now", System.currentTimeMillis() / 1000);
                json(exchange, 200, new JSONObject().put("ok", true).put("data", feed));
                return;
            }
            case "/api/box.php": {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                JSONObject state = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String id = state.optString("id");
                if (authorization == null || !authorization.startsWith("Bearer ") || id.isEmpty()) {
                    text(exchange, 401, "Missing box identity");
                    return;
                }
                String token = authorization.substring(7);
                Box box = boxes.get(id);
                if (box == null) {
                    box = new Box(token);
                    box.pairCode = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
                    boxes.put(id, box);
                    System.out.println("Box " + id + " waits with pairing code " + box.pairCode);
                }
                if (!box.token.equals(token)) {
                    text(exchange, 403, "Box token refused");
                    return;
                }
                if (box.display == null) {
                    json(exchange, 200, new JSONObject().put("state", "pending").put("pair_code", box.pairCode));
                    return;
                }
                if (box.pinCommand != null && box.pinCommand.getString("id").equals(state.optString("ack_pin"))) box.pinCommand = null;
                File file = displayFile(box.display);
                JSONObject reply = new JSONObject().put("state", "paired").put("recovery_secret", box.secret)
                    .put("display_code", box.display).put("available", file.isFile()).put("pin_command", box.pinCommand);
                if (file.isFile()) reply.put("subscription", new JSONObject(Files.readString(file.toPath())).opt("subscription"));
                json(exchange, 200, reply);
                return;
            }
            case "/public/pair.php": {
                String display = query.getOrDefault("display", "");
                if (displayFile(display) == null) {
                    text(exchange, 400, "Invalid display code");
                    return;
                }
                for (Map.Entry<String, Box> entry : boxes.entrySet()) {
                    Box box = entry.getValue();
                    if (box.display == null && box.pairCode.equals(query.get("code"))) {
                        box.display = display;
                        box.secret = BoxIdentity.secret();
                        text(exchange, 200, "Paired box " + entry.getKey() + " to display " + display);
                        return;
                    }
                }
                text(exchange, 404, "No box is waiting with that pairing code");
                return;
            }
            case "/public/pin.php": {
                Box box = boxes.get(query.getOrDefault("box", ""));
                if (box == null || box.display == null) {
                    text(exchange, 404, "No such paired box");
                    return;
                }
                box.pinCommand = new JSONObject().put("id", UUID.randomUUID().toString()).put("credential", PinCredential.create(query.getOrDefault("pin", "")));
                text(exchange, 200, "PIN queued for box " + query.get("box"));
                return;
            }
            case "/public/recovery.php": {
                String id = query.getOrDefault("box", "");
                Box box = boxes.get(id);
                if (box == null || box.secret == null) {
                    text(exchange, 404, "No such paired box");
                    return;
                }
                text(exchange, 200, BoxIdentity.recovery(box.secret, id, query.getOrDefault("challenge", "")));
                return;
            }
            default: {
                File file = new File(data, path).getCanonicalFile();
                if (!exchange.getRequestMethod().equals("GET") || !file.toPath().startsWith(data.getCanonicalFile().toPath()) || !file.isFile()) {
                    text(exchange, 404, "Not found");
                    return;
                }
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
        }
    }

    private File displayFile(String code) {
        return code.matches("[a-z0-9][a-z0-9-]{1,39}") ? new File(data, "displays/" + code + ".json") : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void json(HttpExchange exchange, int code, JSONObject body) throws IOException {
        send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
