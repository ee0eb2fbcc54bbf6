/*
 * Static colors and font factories shared by the panels. The fonts use the logical SANS_SERIF and
 * MONOSPACED families, which Java maps to an installed face on each platform, and each call
 * returns a new Font at the requested point size.
 */
package com.ct.client;

import java.awt.Color;
import java.awt.Font;

/** The launcher's dark palette and fonts, kept in one place so every panel matches. */
final class Theme {
    static final Color BACKGROUND = new Color(0x16, 0x18, 0x1D);
    static final Color SURFACE = new Color(0x20, 0x23, 0x2A);
    static final Color FIELD = new Color(0x2A, 0x2E, 0x37);
    static final Color BORDER = new Color(0x38, 0x3D, 0x48);
    static final Color TEXT = new Color(0xEC, 0xEE, 0xF2);
    static final Color TEXT_MUTED = new Color(0x9A, 0xA1, 0xAE);
    static final Color CORAL = new Color(0xFF, 0x6F, 0x61);

    private Theme() {
    }

    static Font ui(int size) {
        return new Font(Font.SANS_SERIF, Font.PLAIN, size);
    }

    static Font uiBold(int size) {
        return new Font(Font.SANS_SERIF, Font.BOLD, size);
    }

    static Font mono(int size) {
        return new Font(Font.MONOSPACED, Font.PLAIN, size);
    }
}
