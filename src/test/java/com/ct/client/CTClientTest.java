package com.ct.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandInServices;

class CTClientTest {
    @Test
    void launchesTheInstalledVersionWithTheOfflineProfileAndTheChangedMemory(@TempDir Path home)
            throws Exception {
        try (StandInServices services = StandInServices.start(0)) {
            // This is set before main runs, so the settings file asserted at the end is written
            // under the temp home.
            System.setProperty("user.home", home.toString());
            // A link to the running JVM's own java binary. The launch command then shows this
            // link's path, which proves that the override field was used.
            Path java = Files.createSymbolicLink(home.resolve("java"),
                    Path.of(System.getProperty("java.home"), "bin", "java"));
            System.setProperty("ct.services", services.baseUrl());
            CTClient.main(new String[0]);
            SwingUtilities.invokeAndWait(() -> { }); // main queues the window's show before it returns
            // This assumes the launcher's window is the first frame this JVM created.
            Container shown = Frame.getFrames()[0];
            JTextArea console = find(shown, JTextArea.class).get(0);
            awaitConsole(console, "Loaded 3 official Minecraft versions");
            SwingUtilities.invokeAndWait(() -> {
                button(shown, "Use offline profile").doClick();
                // The second spinner holds the maximum memory. The first is left alone, and the
                // command is expected to carry it as -Xms2048M.
                find(shown, JSpinner.class).get(1).setValue(3072);
                List<JTextField> fields = find(shown, JTextField.class); // the override is last
                fields.get(fields.size() - 1).setText(java.toString());
            });
            // Install runs on after the click returns, so completion is awaited through the
            // console text rather than through invokeAndWait.
            SwingUtilities.invokeAndWait(() -> button(shown, "Install / Verify").doClick());
            awaitConsole(console, "Minecraft 1.20.4 is installed in");
            SwingUtilities.invokeAndWait(() -> button(shown, "Launch selected version").doClick());
            awaitConsole(console, "Stand-in game started with: --username Player");
            String output = awaitConsole(console, "Minecraft exited with code 0.");
            // Passing the whole console as the message shows every line if the command is wrong.
            assertTrue(output.contains("Command: " + java + " -Xms2048M -Xmx3072M"), output);
            assertTrue(Files.readString(home.resolve(".ct-client/settings.properties"))
                    .contains("maximumMemoryMb=3072"));
        }
    }

    @Test
    void refusesFabricModsWithoutExactlyOneMatchingProfile(@TempDir Path game) throws IOException {
        Files.createDirectories(game.resolve("mods"));
        try (ZipOutputStream mod = new ZipOutputStream(Files.newOutputStream(game.resolve("mods/mod.jar")))) {
            mod.putNextEntry(new ZipEntry("fabric.mod.json"));
        }
        MinecraftInstaller installer = new MinecraftInstaller(game);
        // An empty profile list stands for no installed loader profiles.
        IOException none = assertThrows(IOException.class,
                () -> CTClient.resolveLaunchProfileId(installer, "1.20.4", List.of()));
        assertTrue(none.getMessage().contains("no Fabric Loader profile is installed for Minecraft 1.20.4"));
        for (String id : List.of("fabric-loader-0.15.0-1.20.4", "fabric-loader-0.16.0-1.20.4")) {
            Path profile = game.resolve("versions/" + id + "/" + id + ".json");
            Files.createDirectories(profile.getParent());
            // Each profile names only inheritsFrom 1.20.4, and two such ids make the choice
            // ambiguous.
            Files.writeString(profile, "{\"inheritsFrom\": \"1.20.4\"}");
        }
        IOException two = assertThrows(IOException.class, () -> CTClient.resolveLaunchProfileId(
                installer, "1.20.4", installer.installedModLoaderProfiles()));
        assertEquals("Multiple Fabric Loader profiles are installed for Minecraft 1.20.4. "
                + "Select a Fabric profile explicitly.", two.getMessage());
    }

    /** Waits up to a minute for the text, and returns the whole console. */
    private static String awaitConsole(JTextArea console, String expected) throws Exception {
        // 1200 tries at 50 milliseconds each is the one-minute limit.
        for (int attempt = 0; attempt < 1200; attempt++) {
            // A one-element array because the lambda cannot assign a local variable.
            String[] text = new String[1];
            SwingUtilities.invokeAndWait(() -> text[0] = console.getText());
            if (text[0].contains(expected)) return text[0];
            Thread.sleep(50);
        }
        // fail always throws, and its generic return type only lets this line compile as a String.
        return fail("The console never showed \"" + expected + "\".");
    }

    private static JButton button(Container root, String text) {
        // Matches the exact button text, and throws NoSuchElementException when no button has it.
        return find(root, JButton.class).stream().filter(button -> text.equals(button.getText()))
                .findFirst().orElseThrow();
    }

    /**
     * Searches depth first, adding each parent before its children, so indexes such as get(1)
     * follow the component tree order.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container container) found.addAll(find(container, type));
        }
        return found;
    }
}
