/*
 * Stand-in for the Minecraft client, which cannot be had here: the stand-in services pack this
 * class into every client JAR they serve. It prints the arguments it was started with and exits
 * with code 0, so a launch can be checked end to end.
 */
package net.minecraft.client.main;

public final class Main {
    /**
     * Prints its arguments and returns, unlike the real client, which opens the game.
     */
    public static void main(String[] args) {
        System.out.println("Stand-in game started with: " + String.join(" ", args));
    }
}
