/*
 * Network and parsing helpers shared by MinecraftInstaller and MicrosoftAuthenticator. uri can
 * rewrite a URL onto another base. send runs a request on one redirect-following HttpClient and
 * turns interruption or network failure into an IOException naming the host. get requires HTTP 200
 * and returns the body, and json parses bytes as a JSON object.
 */
package com.ct.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/** HTTP and JSON for the installer and the authenticator, over one shared client. */
final class Services {
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    private Services() {
    }

    /** The property ct.services, a base URL, points the hosts the launcher names at stand-ins. */
    static URI uri(String url) {
        String base = System.getProperty("ct.services", "");
        if (base.isBlank()) return URI.create(url);
        // Trailing slashes on the base are stripped before the raw path is appended, which avoids
        // a double slash; the original host and any query are dropped.
        return URI.create(base.replaceAll("/+$", "") + URI.create(url).getRawPath());
    }

    static HttpResponse<byte[]> send(HttpRequest request) throws IOException {
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that catching the exception cleared, so callers further
            // up can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("The request to " + request.uri().getHost() + " was interrupted.", exception);
        } catch (IOException exception) {
            throw new IOException("Could not reach " + request.uri().getHost() + " (" + exception + ").", exception);
        }
    }

    static byte[] get(URI uri) throws IOException {
        HttpResponse<byte[]> response = send(HttpRequest.newBuilder(uri).GET().build());
        if (response.statusCode() != 200) {
            throw new IOException("The server answered HTTP " + response.statusCode() + " for " + uri + ".");
        }
        return response.body();
    }

    /**
     * source, a URI or a Path, is used only in the error message.
     */
    static JsonObject json(byte[] body, Object source) throws IOException {
        try {
            // getAsJsonObject throws IllegalStateException for valid JSON that is an array or a
            // plain value, which is why it is caught along with parse errors.
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException exception) {
            throw new IOException(source + " does not hold a JSON object.", exception);
        }
    }
}
