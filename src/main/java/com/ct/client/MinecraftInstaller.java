/*
 * Keeps the standard game-directory layout: versions/<id>/<id>.json and .jar, libraries under
 * Maven-style paths, and assets as indexes plus objects named by hash. install follows the
 * official manifest to a version JSON, then fetches the client jar, the libraries allowed on this
 * OS, the asset index and every asset object, skipping files whose SHA-1 already matches. existing
 * and existingModLoaderProfile read what is on disk into an Installation with a classpath and a
 * runtime for GameLauncher. allowed evaluates version rules both here and in GameLauncher.
 */
package com.ct.client;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Installs and verifies Minecraft versions in a game directory, in its usual layout. */
public final class MinecraftInstaller {
    private static final String MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String RESOURCES = "https://resources.download.minecraft.net/";

    private final Path gameDirectory;

    public MinecraftInstaller(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    public Path gameDirectory() {
        return gameDirectory;
    }

    /**
     * Fetches the manifest over the network on every call; the ids keep the manifest's order.
     */
    public VersionCatalog versionCatalog() throws IOException {
        JsonObject manifest = manifest();
        List<String> ids = new ArrayList<>();
        manifest.getAsJsonArray("versions").forEach(version -> ids.add(id(version)));
        return new VersionCatalog(latestRelease(manifest), ids);
    }

    /**
     * Downloads what is missing or damaged: a file already there whose SHA-1 matches is kept, so
     * running it again on an installed version verifies it.
     */
    public Installation install(String versionId, Consumer<String> status) throws IOException {
        JsonObject manifest = manifest();
        // latest resolves through the manifest's latest release, so the returned installation
        // carries the concrete id.
        String id = "latest".equals(versionId) ? latestRelease(manifest) : versionId;
        JsonObject entry = null;
        // The loop does not stop at a match, so if an id appeared twice the last entry would be
        // used.
        for (JsonElement version : manifest.getAsJsonArray("versions")) {
            if (id(version).equals(id)) entry = version.getAsJsonObject();
        }
        if (entry == null) throw new IOException("Minecraft " + id + " is not in the official version list.");
        status.accept("Checking the version file of Minecraft " + id + "...");
        Path versionFile = versionFile(id, ".json");
        // The version JSON is saved and checked first, because every later step takes its URLs and
        // hashes from it.
        download(URI.create(entry.get("url").getAsString()), entry.get("sha1").getAsString(), versionFile);
        JsonObject version = read(versionFile);
        status.accept("Checking the game JAR of Minecraft " + id + "...");
        downloadListed(version.getAsJsonObject("downloads").getAsJsonObject("client"), versionFile(id, ".jar"));
        JsonArray libraries = version.getAsJsonArray("libraries");
        for (int index = 0; index < libraries.size(); index++) {
            JsonObject library = libraries.get(index).getAsJsonObject();
            JsonObject downloads = library.getAsJsonObject("downloads");
            // Libraries disallowed on this OS, or without a downloads.artifact entry, are skipped
            // and get no progress message.
            if (!allowed(library.getAsJsonArray("rules"), Map.of()) || downloads == null
                    || !downloads.has("artifact")) continue;
            status.accept("Checking library " + (index + 1) + " of " + libraries.size() + "...");
            downloadListed(downloads.getAsJsonObject("artifact"), libraryPath(library));
        }
        JsonObject assetIndex = version.getAsJsonObject("assetIndex");
        // The index is stored under its own id; for example, an id of 17 gives
        // assets/indexes/17.json, which any version with that index reuses.
        Path indexFile = gameDirectory.resolve("assets/indexes/" + assetIndex.get("id").getAsString() + ".json");
        downloadListed(assetIndex, indexFile);
        // Each object's hash serves as both its file name and its checksum; nothing else in the
        // entry is read.
        JsonObject objects = read(indexFile).getAsJsonObject("objects");
        int done = 0;
        for (Map.Entry<String, JsonElement> object : objects.entrySet()) {
            status.accept("Checking asset " + ++done + " of " + objects.size() + "...");
            String hash = object.getValue().getAsJsonObject().get("hash").getAsString();
            // Objects sit in a folder named by the first two hex digits; a hash starting ab12 goes
            // to assets/objects/ab/ab12....
            String path = hash.substring(0, 2) + "/" + hash;
            download(Services.uri(RESOURCES + path), hash, gameDirectory.resolve("assets/objects/" + path));
        }
        status.accept("Minecraft " + id + " is installed.");
        // The result is rebuilt from disk through existing, so it matches what a later launch
        // without installing would get.
        return existing(id);
    }

    public Installation existing(String versionId) throws IOException {
        Path versionFile = versionFile(versionId, ".json");
        // Returns null rather than throwing when the JSON or the jar is missing, leaving the
        // caller to decide whether to install.
        if (!Files.exists(versionFile) || !Files.exists(versionFile(versionId, ".jar"))) return null;
        JsonObject version = read(versionFile);
        List<Path> classpath = new ArrayList<>();
        for (JsonElement element : version.getAsJsonArray("libraries")) {
            JsonObject library = element.getAsJsonObject();
            // Every allowed library goes on the classpath, including those install skipped for
            // having no artifact; their path is built from the Maven name.
            if (allowed(library.getAsJsonArray("rules"), Map.of())) classpath.add(libraryPath(library));
        }
        // The version jar goes last, after all libraries.
        classpath.add(versionFile(versionId, ".jar"));
        // The runtime defaults to the JVM running the launcher; withRuntimeExecutable gives a copy
        // with another runtime.
        Path runtime = Path.of(System.getProperty("java.home"), "bin",
                osName().equals("windows") ? "java.exe" : "java");
        return new Installation(versionId, gameDirectory, runtime, version, classpath);
    }

    public List<String> installedModLoaderProfiles() throws IOException {
        List<String> profiles = new ArrayList<>();
        Path versions = gameDirectory.resolve("versions");
        if (!Files.isDirectory(versions)) return profiles;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(versions)) {
            for (Path entry : entries) {
                String id = entry.getFileName().toString();
                Path json = versionFile(id, ".json");
                // A version folder counts as a loader profile when its JSON has inheritsFrom;
                // folders without a JSON of the same name are skipped.
                if (Files.exists(json) && read(json).has("inheritsFrom")) profiles.add(id);
            }
        }
        // Sorted by name, because directory listing order is unspecified.
        Collections.sort(profiles);
        return profiles;
    }

    public String profileParent(String profileId) throws IOException {
        return read(versionFile(profileId, ".json")).get("inheritsFrom").getAsString();
    }

    /**
     * The profile laid over its installed parent: its main class, its libraries ahead of the
     * parent's so the loader's classes win, and its arguments after the parent's.
     */
    public Installation existingModLoaderProfile(String profileId) throws IOException {
        JsonObject profile = read(versionFile(profileId, ".json"));
        String parentId = profile.get("inheritsFrom").getAsString();
        // The parent must already be installed; this method downloads only the profile's own
        // libraries.
        Installation parent = existing(parentId);
        if (parent == null) {
            throw new IOException("Minecraft " + parentId + ", which " + profileId + " builds on, is not installed.");
        }
        List<Path> classpath = new ArrayList<>();
        for (JsonElement element : profile.getAsJsonArray("libraries")) {
            JsonObject library = element.getAsJsonObject();
            Path path = libraryPath(library);
            // A profile library is fetched only when its file is absent and the entry gives a
            // repository url. Files already present are not rechecked, and without a sha1 any
            // download is kept.
            if (!Files.exists(path) && library.has("url")) {
                String name = library.get("name").getAsString();
                download(URI.create(library.get("url").getAsString() + mavenPath(name)),
                        library.has("sha1") ? library.get("sha1").getAsString() : null, path);
            }
            classpath.add(path);
        }
        classpath.addAll(parent.classpath());
        // Gson's deepCopy keeps the appends below from changing the parent Installation's JSON.
        JsonObject merged = parent.version().deepCopy();
        merged.addProperty("id", profileId);
        merged.add("mainClass", profile.get("mainClass"));
        JsonObject arguments = profile.getAsJsonObject("arguments");
        // Each jvm or game array the profile has is appended after the parent's array of the same
        // kind; a missing kind leaves the parent's array unchanged.
        for (String kind : List.of("jvm", "game")) {
            if (arguments != null && arguments.has(kind)) {
                merged.getAsJsonObject("arguments").getAsJsonArray(kind).addAll(arguments.getAsJsonArray(kind));
            }
        }
        // The profile runs on the parent's runtime.
        return new Installation(profileId, gameDirectory, parent.runtimeExecutable(), merged, classpath);
    }

    public boolean hasFabricMods() throws IOException {
        Path mods = gameDirectory.resolve("mods");
        if (!Files.isDirectory(mods)) return false;
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(mods, "*.jar")) {
            for (Path jar : jars) {
                // A jar in mods counts when it has fabric.mod.json at its root, and the first such
                // jar ends the scan.
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    if (zip.getEntry("fabric.mod.json") != null) return true;
                }
            }
        }
        return false;
    }

    public List<String> installedFabricProfiles(String minecraftVersion) throws IOException {
        List<String> matching = new ArrayList<>();
        for (String profile : installedModLoaderProfiles()) {
            // A profile matches only when its id starts with fabric-loader- and its inheritsFrom
            // equals the given version; profileParent reads each JSON a second time.
            if (profile.startsWith("fabric-loader-") && minecraftVersion.equals(profileParent(profile))) {
                matching.add(profile);
            }
        }
        return matching;
    }

    /**
     * Mojang's rules: with none, allowed; otherwise the last rule that matches this OS and the
     * given features decides, and nothing matching means disallowed.
     */
    static boolean allowed(JsonArray rules, Map<String, Boolean> features) {
        // Missing rules mean no restriction.
        if (rules == null) return true;
        boolean allowed = false;
        for (JsonElement element : rules) {
            JsonObject rule = element.getAsJsonObject();
            boolean matches = true;
            JsonObject os = rule.getAsJsonObject("os");
            if (os != null) {
                // An os rule matches only when every key it gives agrees; arch is compared with
                // os.arch as the JVM reports it.
                matches = (!os.has("name") || os.get("name").getAsString().equals(osName()))
                        && (!os.has("arch") || os.get("arch").getAsString().equals(System.getProperty("os.arch")));
            }
            if (rule.has("features")) {
                for (Map.Entry<String, JsonElement> feature : rule.getAsJsonObject("features").entrySet()) {
                    // A feature the caller did not pass counts as false, so with an empty map a
                    // rule that requires a feature to be true never matches.
                    matches &= feature.getValue().getAsBoolean() == features.getOrDefault(feature.getKey(), false);
                }
            }
            // A later matching rule overrides earlier ones: allow followed by disallow for os name
            // osx gives false on macOS and true elsewhere.
            if (matches) allowed = rule.get("action").getAsString().equals("allow");
        }
        return allowed;
    }

    static String osName() {
        String name = System.getProperty("os.name").toLowerCase();
        // Any name not starting with windows or mac is treated as linux, so only these three names
        // come back.
        return name.startsWith("windows") ? "windows" : name.startsWith("mac") ? "osx" : "linux";
    }

    private JsonObject manifest() throws IOException {
        URI uri = Services.uri(MANIFEST);
        return Services.json(Services.get(uri), uri);
    }

    private static String id(JsonElement version) {
        return version.getAsJsonObject().get("id").getAsString();
    }

    private static String latestRelease(JsonObject manifest) {
        return manifest.getAsJsonObject("latest").get("release").getAsString();
    }

    private Path versionFile(String id, String extension) {
        return gameDirectory.resolve("versions").resolve(id).resolve(id + extension);
    }

    private Path libraryPath(JsonObject library) {
        JsonObject downloads = library.getAsJsonObject("downloads");
        // A listed artifact path is used as given; otherwise the path is built from the Maven
        // coordinates in name.
        return gameDirectory.resolve("libraries").resolve(downloads != null && downloads.has("artifact")
                ? downloads.getAsJsonObject("artifact").get("path").getAsString()
                : mavenPath(library.get("name").getAsString()));
    }

    private static String mavenPath(String name) {
        String[] parts = name.split(":");
        // For group:artifact:version[:classifier], a.b:c:1.0 gives a/b/c/1.0/c-1.0.jar and
        // a.b:c:1.0:x gives a/b/c/1.0/c-1.0-x.jar.
        String file = parts[1] + "-" + parts[2] + (parts.length > 3 ? "-" + parts[3] : "") + ".jar";
        return parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/" + file;
    }

    private static JsonObject read(Path file) throws IOException {
        return Services.json(Files.readAllBytes(file), file);
    }

    private static void downloadListed(JsonObject download, Path target) throws IOException {
        download(URI.create(download.get("url").getAsString()), download.get("sha1").getAsString(), target);
    }

    /** Keeps a file whose SHA-1 matches (any file, when none is known) and fetches the rest. */
    private static void download(URI uri, String sha1, Path target) throws IOException {
        // An existing file is read and hashed in full, and it is kept on a match, or with any
        // content when sha1 is null.
        if (Files.exists(target) && (sha1 == null || sha1.equals(sha1(Files.readAllBytes(target))))) return;
        byte[] body = Services.get(uri);
        // The body is checked before anything is written, so a bad download leaves the old file in
        // place.
        if (sha1 != null && !sha1.equals(sha1(body))) {
            throw new IOException("The download of " + uri + " does not match its SHA-1 checksum.");
        }
        Files.createDirectories(target.getParent());
        Files.write(target, body);
    }

    private static String sha1(byte[] bytes) {
        try {
            // HexFormat.of() gives lowercase hex, and the equals checks above are case-sensitive.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-1, so this path is not expected in practice.
            throw new IllegalStateException(exception);
        }
    }

    public record VersionCatalog(String latestRelease, List<String> versionIds) {
    }

    /** An installed version, or a loader profile merged onto one, ready for GameLauncher. */
    public record Installation(String versionId, Path gameDirectory, Path runtimeExecutable,
            JsonObject version, List<Path> classpath) {
        /**
         * The copy differs only in the runtime; it holds the same version JSON and classpath
         * objects.
         */
        public Installation withRuntimeExecutable(Path executable) {
            return new Installation(versionId, gameDirectory, executable, version, classpath);
        }
    }
}
