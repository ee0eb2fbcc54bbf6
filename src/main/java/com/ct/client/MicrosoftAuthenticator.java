/*
 * Signs a user in with the OAuth device-code flow and trades the result step by step. The
 * Microsoft token becomes an Xbox Live user token, that becomes an XSTS token, and the XSTS token
 * with the user hash gets a Minecraft access token. That token then fetches the profile name and
 * UUID. Each step needs the previous step's token, so the order is fixed. Progress messages and
 * the code to enter go to the status callback, and any failing answer ends the chain with an
 * IOException built by answer.
 */
package com.ct.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Microsoft's sign-in chain for Minecraft: a device code from Microsoft, Xbox Live and XSTS
 * tokens, then the Minecraft token and profile.
 */
public final class MicrosoftAuthenticator {
    private static final Gson GSON = new Gson();
    /**
     * This is the base of the OAuth endpoints for personal accounts; devicecode and token are
     * appended to it.
     */
    private static final String OAUTH = "https://login.microsoftonline.com/consumers/oauth2/v2.0/";

    public Account signIn(String clientId, Consumer<String> status) throws IOException {
        // The scope asks for offline_access as well, but only the access token is used below.
        JsonObject device = answer(Services.send(formRequest(OAUTH + "devicecode",
                Map.of("client_id", clientId, "scope", "XboxLive.signin offline_access"))));
        // The message tells the user where to go and which code to enter there.
        status.accept(device.get("message").getAsString());
        // Blocks, sleeping between polls, until the user approves the code elsewhere or the code
        // expires.
        String microsoftToken = pollForToken(clientId, device);

        status.accept("Signing in to Xbox Live...");
        // The Microsoft token is sent as the RPS ticket with a d= prefix.
        JsonObject xboxLive = post("https://user.auth.xboxlive.com/user/authenticate", Map.of(
                "Properties", Map.of("AuthMethod", "RPS", "SiteName", "user.auth.xboxlive.com",
                        "RpsTicket", "d=" + microsoftToken),
                "RelyingParty", "http://auth.xboxlive.com", "TokenType", "JWT"));
        // The user hash comes from the first xui claim and is needed again for the Minecraft login
        // below.
        String userHash = xboxLive.getAsJsonObject("DisplayClaims").getAsJsonArray("xui")
                .get(0).getAsJsonObject().get("uhs").getAsString();
        // The Xbox Live token is exchanged for an XSTS token whose relying party is the Minecraft
        // services API that the next call goes to.
        JsonObject xsts = post("https://xsts.auth.xboxlive.com/xsts/authorize", Map.of(
                "Properties", Map.of("SandboxId", "RETAIL",
                        "UserTokens", List.of(xboxLive.get("Token").getAsString())),
                "RelyingParty", "rp://api.minecraftservices.com/", "TokenType", "JWT"));

        status.accept("Signing in to Minecraft...");
        // The identity token joins the user hash and the XSTS token in the form XBL3.0
        // x=hash;token.
        String minecraftToken = post("https://api.minecraftservices.com/authentication/login_with_xbox",
                Map.of("identityToken", "XBL3.0 x=" + userHash + ";" + xsts.get("Token").getAsString()))
                .get("access_token").getAsString();
        HttpResponse<byte[]> profile = Services.send(HttpRequest.newBuilder(
                Services.uri("https://api.minecraftservices.com/minecraft/profile"))
                .header("Authorization", "Bearer " + minecraftToken).GET().build());
        // The 404 is checked before answer so the user gets an ownership message instead of a bare
        // status.
        if (profile.statusCode() == 404) {
            throw new IOException("This Microsoft account does not own Minecraft Java Edition.");
        }
        JsonObject player = answer(profile);
        return new Account(player.get("name").getAsString(), player.get("id").getAsString(),
                minecraftToken, "msa");
    }

    /** Asks for the token at the interval the service gave until the user approves or it ends. */
    private static String pollForToken(String clientId, JsonObject device) throws IOException {
        // expires_in and interval are in seconds; for example, 900 and 5 give a deadline 900000 ms
        // ahead and a 5000 ms wait between polls.
        long deadline = System.currentTimeMillis() + device.get("expires_in").getAsLong() * 1000;
        long interval = device.get("interval").getAsLong() * 1000;
        while (System.currentTimeMillis() < deadline) {
            try {
                // Sleeping before each request keeps even the first poll from arriving sooner than
                // the service's interval.
                Thread.sleep(interval);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IOException("The Microsoft sign-in was interrupted.", exception);
            }
            HttpResponse<byte[]> response = Services.send(formRequest(OAUTH + "token", Map.of(
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                    "client_id", clientId, "device_code", device.get("device_code").getAsString())));
            JsonObject token = Services.json(response.body(), response.uri());
            // A 200 means the user approved; the body is parsed before this check because error
            // answers carry JSON too.
            if (response.statusCode() == 200) return token.get("access_token").getAsString();
            // String.valueOf includes the JSON quotes, hence contains. authorization_pending loops
            // again, and any other error goes to answer, which throws for a non-2xx status.
            if (!String.valueOf(token.get("error")).contains("authorization_pending")) answer(response);
        }
        throw new IOException("The sign-in code expired before it was entered. Sign in again.");
    }

    /**
     * Builds an x-www-form-urlencoded POST; values are URL-encoded as UTF-8, while the fixed key
     * names are used as they are.
     */
    private static HttpRequest formRequest(String url, Map<String, String> fields) {
        String body = fields.entrySet().stream()
                .map(field -> field.getKey() + "=" + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return HttpRequest.newBuilder(Services.uri(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
    }

    /**
     * Gson serializes the map as the JSON body, with nested maps and lists becoming nested objects
     * and arrays.
     */
    private static JsonObject post(String url, Map<String, ?> json) throws IOException {
        return answer(Services.send(HttpRequest.newBuilder(Services.uri(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(json))).build()));
    }

    /**
     * A successful answer's JSON; otherwise the service's own explanation (OAuth's
     * error_description, or Xbox Live's XErr code) becomes the error the user sees.
     */
    private static JsonObject answer(HttpResponse<byte[]> response) throws IOException {
        URI uri = response.uri();
        // Integer division groups the statuses, so every code from 200 to 299 gives 2.
        if (response.statusCode() / 100 == 2) return Services.json(response.body(), uri);
        String reason = "HTTP " + response.statusCode();
        // Only a body that begins with { is parsed, so an HTML or empty error page leaves the
        // reason as the bare HTTP status.
        if (new String(response.body(), StandardCharsets.UTF_8).startsWith("{")) {
            JsonObject error = Services.json(response.body(), uri);
            if (error.has("error_description")) reason = error.get("error_description").getAsString();
            else if (error.has("XErr")) reason = "Xbox Live error " + error.get("XErr").getAsString();
        }
        throw new IOException("Signing in at " + uri.getHost() + " failed: " + reason);
    }
}
