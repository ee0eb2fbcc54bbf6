/*
 * Installs "latest", corrupts one library, installs 1.20.4 again and expects the original bytes
 * back. It also checks that a library allowed only on the other operating system was never
 * fetched, and that an unknown version fails.
 */
package com.ct.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandInServices;

class MinecraftInstallerTest {
    @Test
    void verifyReplacesACorruptedLibraryAndSkipsOtherSystems(@TempDir Path game) throws IOException {
        try (StandInServices services = StandInServices.start(0)) {
            System.setProperty("ct.services", services.baseUrl());
            MinecraftInstaller installer = new MinecraftInstaller(game);
            installer.install("latest", status -> { });
            Path library = game.resolve("libraries/org/standin/everywhere/1.0/everywhere-1.0.jar");
            byte[] original = Files.readAllBytes(library);
            Files.writeString(library, "corrupted");
            installer.install("1.20.4", status -> { });
            assertArrayEquals(original, Files.readAllBytes(library));
            assertFalse(Files.exists(game.resolve("libraries/org/standin/elsewhere")));
            assertThrows(IOException.class, () -> installer.install("0.0.1", status -> { }));
        }
    }
}
