package com.ct.client;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The player the game is started as; userType is what the game expects: msa or legacy. */
record Account(String name, String uuid, String accessToken, String userType) {
    /**
     * An offline account has no token; its UUID is the name-based one that offline servers derive
     * from the name, so the same name keeps its inventory and world data.
     */
    static Account offline(String name) {
        // Names are checked before any UUID is derived, so an invalid name never produces an
        // account.
        if (name == null || !name.matches("[A-Za-z0-9_]{3,16}")) {
            throw new IllegalArgumentException(
                    "An offline player name must be 3 to 16 letters, digits or underscores.");
        }
        // A version 3 (MD5) UUID of the prefixed name; case counts, so "Steve" and "steve" get
        // different ids.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new Account(name, uuid.toString(), "", "legacy");
    }

    /**
     * Any userType other than msa, legacy included, is labelled offline.
     */
    String label() {
        return name + ("msa".equals(userType) ? " (Microsoft)" : " (offline)");
    }
}
