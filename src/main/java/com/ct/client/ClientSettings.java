/*
 * Holds launcher settings in a Properties object that is loaded once at construction from
 * settings.properties in the .ct-client folder of the home directory. Every setter writes the
 * whole set back to that file. Getters read from memory and fall back to built-in defaults when a
 * key is absent, so a missing file simply gives all defaults. setLaunchOptions puts five values in
 * memory and sends the sixth through save, so all six reach the file in one write.
 */
package com.ct.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** The launcher's settings, kept in a properties file under the user's home directory. */
public final class ClientSettings {
    private final Path file;
    private final Properties values = new Properties();

    public ClientSettings() throws IOException {
        file = Path.of(System.getProperty("user.home"), ".ct-client", "settings.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                values.load(reader);
            } catch (IOException | IllegalArgumentException exception) {
                throw new IOException("The settings file " + file + " could not be read.", exception);
            }
        }
    }

    public String microsoftClientId() {
        return values.getProperty("microsoftClientId", "");
    }

    public String offlinePlayerName() {
        return values.getProperty("offlinePlayerName", "Player");
    }

    public Path gameDirectory() {
        return Path.of(values.getProperty("gameDirectory", System.getProperty("user.home") + "/.minecraft"));
    }

    /** Null when no override is set, so the installer's own runtime is used. */
    public Path javaExecutable() {
        String executable = values.getProperty("javaExecutable", "");
        // A blank entry counts the same as no entry, which is why setJavaExecutable stores an
        // empty string for null.
        return executable.isBlank() ? null : Path.of(executable);
    }

    public LaunchOptions launchOptions() {
        return new LaunchOptions(number("minimumMemoryMb", 2048), number("maximumMemoryMb", 4096),
                flag("customResolution", false), number("width", 854), number("height", 480),
                flag("recommendedJvmFlags", true));
    }

    public void setMicrosoftClientId(String clientId) throws IOException {
        save("microsoftClientId", clientId);
    }

    public void setOfflinePlayerName(String name) throws IOException {
        save("offlinePlayerName", name);
    }

    public void setGameDirectory(Path directory) throws IOException {
        save("gameDirectory", directory.toString());
    }

    public void setJavaExecutable(Path executable) throws IOException {
        save("javaExecutable", executable == null ? "" : executable.toString());
    }

    public void setLaunchOptions(LaunchOptions options) throws IOException {
        values.setProperty("minimumMemoryMb", Integer.toString(options.minimumMemoryMb()));
        values.setProperty("maximumMemoryMb", Integer.toString(options.maximumMemoryMb()));
        values.setProperty("customResolution", Boolean.toString(options.customResolution()));
        values.setProperty("width", Integer.toString(options.width()));
        values.setProperty("height", Integer.toString(options.height()));
        save("recommendedJvmFlags", Boolean.toString(options.recommendedJvmFlags()));
    }

    private int number(String key, int fallback) {
        // The stored text is trimmed before parsing, so trailing spaces are harmless; a non-number
        // throws NumberFormatException to whoever called launchOptions.
        return Integer.parseInt(values.getProperty(key, Integer.toString(fallback)).trim());
    }

    private boolean flag(String key, boolean fallback) {
        // Any text other than true, in any letter case, parses as false, so a mistyped flag turns
        // the option off rather than failing.
        return Boolean.parseBoolean(values.getProperty(key, Boolean.toString(fallback)).trim());
    }

    /**
     * Because this is synchronized, saves run one after another, each putting its key and
     * rewriting the file with every stored key, not only the changed one.
     */
    private synchronized void save(String key, String value) throws IOException {
        values.setProperty(key, value);
        try {
            // The .ct-client folder is created on the first save, since the constructor reads the
            // file only if it exists.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                values.store(writer, "CT Client settings");
            }
        } catch (IOException exception) {
            throw new IOException("The settings could not be saved to " + file + ".", exception);
        }
    }
}
