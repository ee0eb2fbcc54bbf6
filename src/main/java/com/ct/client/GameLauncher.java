/*
 * Turns an installation's version JSON into a full java command line. It fills a table of
 * placeholder values from the account, the options and the paths, then adds heap sizes and the
 * optional G1 flags, the JVM arguments, the main class and the game arguments, with each ${name}
 * replaced. Conditional entries are filtered through MinecraftInstaller.allowed with one feature,
 * has_custom_resolution. launch runs that command in the game directory and passes its merged
 * output to a callback on a background thread.
 */
package com.ct.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Builds the game's command line from an installation and starts it. */
public final class GameLauncher {
    private static final List<String> RECOMMENDED_JVM_FLAGS = List.of("-XX:+UnlockExperimentalVMOptions",
            "-XX:+UseG1GC", "-XX:G1NewSizePercent=20", "-XX:G1ReservePercent=20",
            "-XX:MaxGCPauseMillis=50", "-XX:G1HeapRegionSize=32M");
    /**
     * Matches ${name} where name is word characters; group 1 is the key looked up in the values
     * map.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

    private final Path gameDirectory;
    private final String launcherVersion;

    public GameLauncher(Path gameDirectory, String launcherVersion) {
        this.gameDirectory = gameDirectory;
        this.launcherVersion = launcherVersion;
    }

    public List<String> buildCommand(MinecraftInstaller.Installation installation, Account account,
            LaunchOptions options) {
        JsonObject version = installation.version();
        Map<String, String> values = new HashMap<>();
        values.put("auth_player_name", account.name());
        values.put("auth_uuid", account.uuid());
        values.put("auth_access_token", account.accessToken());
        values.put("user_type", account.userType());
        values.put("version_name", installation.versionId());
        values.put("version_type", version.get("type").getAsString());
        values.put("game_directory", gameDirectory.toString());
        values.put("assets_root", gameDirectory.resolve("assets").toString());
        values.put("assets_index_name", version.getAsJsonObject("assetIndex").get("id").getAsString());
        // The library jars and the version jar are joined with the platform's path separator: a
        // colon on Linux and macOS, a semicolon on Windows.
        values.put("classpath", installation.classpath().stream().map(Path::toString)
                .collect(Collectors.joining(File.pathSeparator)));
        values.put("natives_directory", gameDirectory.resolve("versions")
                .resolve(installation.versionId()).resolve("natives").toString());
        values.put("launcher_name", "CT Loader");
        values.put("launcher_version", launcherVersion);
        values.put("resolution_width", Integer.toString(options.width()));
        values.put("resolution_height", Integer.toString(options.height()));
        // Rules that ask for has_custom_resolution pass only when the options turn on a custom
        // window size; any other feature a rule names counts as false.
        Map<String, Boolean> features = Map.of("has_custom_resolution", options.customResolution());

        List<String> command = new ArrayList<>();
        command.add(installation.runtimeExecutable().toString());
        command.add("-Xms" + options.minimumMemoryMb() + "M");
        command.add("-Xmx" + options.maximumMemoryMb() + "M");
        // The heap flags and the optional G1 flags go before the version's own JVM arguments, so
        // they precede the classpath and the main class.
        if (options.recommendedJvmFlags()) command.addAll(RECOMMENDED_JVM_FLAGS);
        JsonObject arguments = version.getAsJsonObject("arguments");
        // JVM arguments must come before the main class and game arguments after it, because java
        // passes everything after the class name to the program.
        addArguments(command, arguments.getAsJsonArray("jvm"), features, values);
        command.add(version.get("mainClass").getAsString());
        addArguments(command, arguments.getAsJsonArray("game"), features, values);
        return command;
    }

    /** Starts the game in the game directory; its stdout and stderr go line by line to output. */
    public Process launch(MinecraftInstaller.Installation installation, Account account,
            LaunchOptions options, Consumer<String> output) throws IOException {
        Process process = new ProcessBuilder(buildCommand(installation, account, options))
                .directory(gameDirectory.toFile()).redirectErrorStream(true).start();
        // The output must be drained, or the game can block once the pipe buffer fills; a daemon
        // thread does it so it does not keep the launcher's JVM alive on its own.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines().forEach(output), "ct-client-game-output");
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    private static void addArguments(List<String> command, Iterable<JsonElement> entries,
            Map<String, Boolean> features, Map<String, String> values) {
        // A version JSON with no jvm or game array gives null here and adds nothing.
        if (entries == null) return;
        for (JsonElement entry : entries) {
            JsonElement value = entry;
            if (entry.isJsonObject()) {
                JsonObject conditional = entry.getAsJsonObject();
                // An object entry carries rules and a value; when the rules disallow it for this
                // OS and these features, none of its value is added.
                if (!MinecraftInstaller.allowed(conditional.getAsJsonArray("rules"), features)) continue;
                value = conditional.get("value");
            }
            // A value can be one string or an array of strings, and each string becomes its own
            // command element.
            for (JsonElement part : value.isJsonArray() ? value.getAsJsonArray() : List.of(value)) {
                // quoteReplacement keeps a $ or backslash in a value, such as in a Windows path,
                // from being read as a group reference.
                Matcher matcher = PLACEHOLDER.matcher(part.getAsString());
                // Placeholders this launcher has no value for are left as they are.
                command.add(matcher.replaceAll(match -> Matcher.quoteReplacement(
                        values.getOrDefault(match.group(1), match.group()))));
            }
        }
    }
}
