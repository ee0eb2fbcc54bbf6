/*
 * Stand-in for the hosts the launcher names, which cannot be reached here, on one local HTTP
 * server: Mojang's version manifest, version files, downloads and assets, and Microsoft's sign-in
 * chain (device code flow, Xbox Live and XSTS tokens, Minecraft login and profile). It builds what
 * it serves itself, each SHA-1 and size from those bytes. No account owns the game until a test
 * calls grantGame.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServices implements AutoCloseable {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final String base;
    private final Map<String, byte[]> files = new HashMap<>();
    /** Each device code with its user code, client ID and state: pending or approved. */
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();
    /** Each token issued with the step that issued it, which the next step checks. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final String userHash = token();
    private volatile String owner;

    private StandInServices(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        buildCatalog();
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, exchange.getRequestURI().getPath());
            }
        });
        server.start();
    }

    /** Serves on the port (0 picks a free one) until closed. */
    public static StandInServices start(int port) throws IOException {
        return new StandInServices(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in services at " + start(Integer.parseInt(args[0])).baseUrl());
    }

    public String baseUrl() {
        return base;
    }

    /** The purchase: from now on the signed-in account owns the game under this player name. */
    public void grantGame(String playerName) {
        owner = playerName;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void buildCatalog() throws IOException {
        try (InputStream game = getClass().getResourceAsStream("/net/minecraft/client/main/Main.class")) {
            files.put("/client.jar", jar("net/minecraft/client/main/Main.class", game.readAllBytes()));
        }
        Map<String, Object> objects = new HashMap<>();
        for (String asset : List.of("minecraft/lang/en_us.json", "minecraft/sounds.json")) {
            byte[] bytes = ("{\"stand-in\": \"" + asset + "\"}").getBytes(StandardCharsets.UTF_8);
            String hash = sha1(bytes);
            files.put("/" + hash.substring(0, 2) + "/" + hash, bytes);
            objects.put(asset, Map.of("hash", hash, "size", bytes.length));
        }
        Map<String, Object> assetIndex = download("/assets/indexes/1.json", json(Map.of("objects", objects)));
        assetIndex.put("id", "1");
        String otherOs = System.getProperty("os.name").startsWith("Windows") ? "osx" : "windows";
        List<Object> libraries = List.of(library("everywhere", Map.of("action", "allow")),
                library("elsewhere", Map.of("action", "allow", "os", Map.of("name", otherOs))));
        Map<String, Object> arguments = Map.of("jvm", List.of("-Djava.library.path=${natives_directory}",
                "-Dminecraft.launcher.brand=${launcher_name}", "-cp", "${classpath}"),
                "game", List.of("--username", "${auth_player_name}", "--version", "${version_name}",
                        "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                        "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                        "--accessToken", "${auth_access_token}", "--userType", "${user_type}",
                        Map.of("rules", List.of(Map.of("action", "allow", "features", Map.of("has_custom_resolution", true))),
                                "value", List.of("--width", "${resolution_width}", "--height", "${resolution_height}"))));
        List<Object> versions = new ArrayList<>();
        for (String id : List.of("1.20.4", "24w14a", "1.20.3")) {
            String type = id.contains("w") ? "snapshot" : "release";
            Map<String, Object> entry = download("/versions/" + id + ".json", json(Map.of("id", id, "type", type,
                    "mainClass", "net.minecraft.client.main.Main", "arguments", arguments, "assetIndex", assetIndex,
                    "libraries", libraries, "downloads", Map.of("client", download("/client.jar", files.get("/client.jar"))))));
            entry.putAll(Map.of("id", id, "type", type));
            versions.add(entry);
        }
        files.put("/mc/game/version_manifest_v2.json",
                json(Map.of("versions", versions, "latest", Map.of("release", "1.20.4", "snapshot", "24w14a"))));
    }

    private Map<String, Object> library(String name, Map<String, Object> rule) {
        String path = "org/standin/" + name + "/1.0/" + name + "-1.0.jar";
        Map<String, Object> artifact = download("/libraries/" + path, libraryJar(path));
        artifact.put("path", path);
        return Map.of("name", "org.standin:" + name + ":1.0", "downloads", Map.of("artifact", artifact),
                "rules", List.of(rule));
    }

    private Map<String, Object> download(String path, byte[] bytes) {
        files.put(path, bytes);
        return new HashMap<>(Map.of("url", base + path, "sha1", sha1(bytes), "size", bytes.length));
    }

    private void handle(HttpExchange exchange, String path) throws IOException {
        if (files.containsKey(path)) {
            reply(exchange, 200, files.get(path));
        } else if (path.startsWith("/libraries/")) {
            // Any Maven path, so a loader profile's repository url can point here too.
            reply(exchange, 200, libraryJar(path.substring("/libraries/".length())));
        } else if (path.equals("/consumers/oauth2/v2.0/devicecode")) {
            Map<String, String> form = form(exchange);
            // Only client_id is checked. Microsoft's device code endpoint also requires a scope
            // parameter, which this stub ignores.
            if (form.getOrDefault("client_id", "").isBlank()) {
                reply(exchange, 400, oauthError("invalid_request", "The request must name a client_id."));
                return;
            }
            String deviceCode = token();
            String userCode = deviceCode.substring(0, 8).toUpperCase();
            devices.put(deviceCode, new String[] {userCode, form.get("client_id"), "pending"});
            reply(exchange, 200, GSON.toJson(Map.of("device_code", deviceCode, "user_code", userCode,
                    "verification_uri", base + "/link", "expires_in", 900, "interval", 1,
                    "message", "To sign in, open " + base + "/link and enter the code " + userCode + ".")));
        } else if (path.equals("/link")) {
            // The page a user opens with ?code=<user code>, approving that sign-in as a browser would.
            String code = String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^code=", "");
            List<String[]> matching = devices.values().stream().filter(device -> device[0].equals(code)).toList();
            // Approves at once on a matching code. Microsoft's page first has the user sign in and
            // consent.
            matching.forEach(device -> device[2] = "approved");
            reply(exchange, matching.isEmpty() ? 404 : 200, matching.isEmpty() ? "Unknown code." : "Signed in.");
        } else if (path.equals("/consumers/oauth2/v2.0/token")) {
            Map<String, String> form = form(exchange);
            // This stub never checks grant_type and never expires a code, despite its expires_in
            // of 900. The real endpoint requires the device code grant type and answers
            // expired_token once a code lapses.
            String[] device = devices.get(form.getOrDefault("device_code", ""));
            if (device == null || !device[1].equals(form.get("client_id"))) {
                reply(exchange, 400, oauthError("invalid_grant", "The device code is not known."));
            } else if (device[2].equals("pending")) {
                reply(exchange, 400, oauthError("authorization_pending", "The code has not been entered yet."));
            } else {
                devices.remove(form.get("device_code"));
                reply(exchange, 200, GSON.toJson(Map.of("access_token", issue("microsoft"))));
            }
        } else if (path.equals("/user/authenticate")) {
            // The first two characters of the ticket are dropped unchecked. Xbox Live user
            // authentication expects "d=" there and also reads AuthMethod, SiteName and
            // RelyingParty, which this stub ignores.
            String ticket = json(exchange).getAsJsonObject("Properties").get("RpsTicket").getAsString();
            if (check(exchange, "microsoft", ticket.substring(2))) {
                reply(exchange, 200, GSON.toJson(Map.of("Token", issue("xbox"),
                        "DisplayClaims", Map.of("xui", List.of(Map.of("uhs", userHash))))));
            }
        } else if (path.equals("/xsts/authorize")) {
            JsonObject properties = json(exchange).getAsJsonObject("Properties");
            // The RelyingParty is not read, whereas the real XSTS service issues a token for the
            // party the request names.
            if (check(exchange, "xbox", properties.getAsJsonArray("UserTokens").get(0).getAsString())) {
                reply(exchange, 200, GSON.toJson(Map.of("Token", issue("xsts"))));
            }
        } else if (path.equals("/authentication/login_with_xbox")) {
            String identity = json(exchange).get("identityToken").getAsString();
            if (check(exchange, "xsts", identity.replaceFirst("^XBL3\\.0 x=" + userHash + ";", ""))) {
                reply(exchange, 200, GSON.toJson(Map.of("access_token", issue("minecraft"))));
            }
        } else if (path.equals("/minecraft/profile")) {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (check(exchange, "minecraft", authorization.replaceFirst("^Bearer ", ""))) {
                String name = owner;
                reply(exchange, name == null ? 404 : 200, GSON.toJson(name == null
                        ? Map.of("error", "NOT_FOUND") : Map.of("id", userHash, "name", name)));
            }
        } else {
            reply(exchange, 404, "Not found: " + path);
        }
    }

    private String issue(String step) {
        String token = token();
        tokens.put(token, step);
        return token;
    }

    /** Answers 401 and returns false unless the token was issued by the given step. */
    private boolean check(HttpExchange exchange, String step, String token) throws IOException {
        if (step.equals(tokens.get(token))) return true;
        reply(exchange, 401, "Unknown token.");
        return false;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String oauthError(String error, String description) {
        return GSON.toJson(Map.of("error", error, "error_description", description));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static JsonObject json(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] json(Object value) {
        return GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] libraryJar(String path) {
        return jar("stand-in/" + path + ".txt", path.getBytes(StandardCharsets.UTF_8));
    }

    /** A one-entry JAR with a fixed time, so the same content always has the same SHA-1. */
    private static byte[] jar(String name, byte[] content) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(content);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
