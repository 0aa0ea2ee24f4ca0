package com.bradetec.azzalzalah;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last read it; 2048,
 * the least every device takes, until then.
 */
final class TextureLimits {

    static int maxWidth = 2048;
    static int maxHeight = 2048;

    private TextureLimits() {
    }
}
