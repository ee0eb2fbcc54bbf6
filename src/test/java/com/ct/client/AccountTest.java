/*
 * Checks that an offline account takes its UUID from the name-based UUID of "OfflinePlayer:" plus
 * the name and has an empty access token, and that an empty name or a name with a space is
 * refused.
 */
package com.ct.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AccountTest {
    @Test
    void offlineAcceptsOnlyPlayerNames() {
        Account steve = Account.offline("Steve");
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString(),
                steve.uuid());
        assertEquals("", steve.accessToken());
        assertThrows(IllegalArgumentException.class, () -> Account.offline(""));
        assertThrows(IllegalArgumentException.class, () -> Account.offline("Steve Jobs"));
    }
}
