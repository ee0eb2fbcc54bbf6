package com.ct.client;

/** How the game is started: heap sizes, window size and whether Mojang's G1 flags are added. */
record LaunchOptions(int minimumMemoryMb, int maximumMemoryMb, boolean customResolution, int width,
        int height, boolean recommendedJvmFlags) {
}
