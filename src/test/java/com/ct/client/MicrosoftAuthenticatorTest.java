/*
 * Runs MicrosoftAuthenticator's sign-in against StandInServices. The signIn helper plays the user:
 * it pulls the link and code out of the status message and requests that link page, which approves
 * the pending device code. One test expects a refusal before grantGame and an msa account after
 * it, whose token opens the profile endpoint. The other expects the service's client_id error when
 * the client ID is blank.
 */
package com.ct.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

import stubs.StandInServices;

class MicrosoftAuthenticatorTest {
    /** Signs in, opening the page the status line names with its code, as the user would. */
    private static Account signIn(String clientId) throws IOException {
        return new MicrosoftAuthenticator().signIn(clientId, message -> {
            // Only the message that carries the link and code needs an answer; every other status
            // line is ignored.
            if (!message.startsWith("To sign in")) return;
            try {
                Services.get(URI.create(message.replaceAll(".* open (\\S+) and enter the code (\\w+).", "$1?code=$2")));
            } catch (IOException exception) {
                // The status callback cannot throw the checked IOException, so it is wrapped.
                throw new IllegalStateException(exception);
            }
        });
    }

    @Test
    void refusesAnAccountWithoutTheGameUntilItIsGranted() throws IOException {
        try (StandInServices services = StandInServices.start(0)) {
            System.setProperty("ct.services", services.baseUrl());
            // At this point no account owns the game, so the profile step fails.
            IOException refusal = assertThrows(IOException.class, () -> signIn("client"));
            assertEquals("This Microsoft account does not own Minecraft Java Edition.", refusal.getMessage());
            services.grantGame("Alex");
            Account account = signIn("client");
            assertEquals("Alex", account.name());
            assertEquals("msa", account.userType());
            // Only a token from the Minecraft login step opens the profile.
            assertEquals(200, Services.send(HttpRequest.newBuilder(URI.create(services.baseUrl()
                    + "/minecraft/profile")).header("Authorization", "Bearer " + account.accessToken())
                    .build()).statusCode());
        }
    }

    @Test
    void reportsTheServiceErrorForABlankClientId() throws IOException {
        try (StandInServices services = StandInServices.start(0)) {
            System.setProperty("ct.services", services.baseUrl());
            IOException error = assertThrows(IOException.class, () -> signIn(""));
            // Only the end is fixed, since the authenticator may put its own words before the
            // service's description.
            assertTrue(error.getMessage().endsWith("The request must name a client_id."), error.getMessage());
        }
    }
}
