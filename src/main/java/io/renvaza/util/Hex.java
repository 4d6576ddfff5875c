package io.renvaza.util;

import java.nio.ByteBuffer;

public final class Hex {
    private Hex() {
    }

    /** The hex of the buffer's remaining bytes; the buffer's position stays. */
    public static String encodeHexString(ByteBuffer buffer) {
        StringBuilder hex = new StringBuilder();
        for (int i = buffer.position(); i < buffer.limit(); i++) {
            hex.append(String.format("%02x", buffer.get(i)));
        }
        return hex.toString();
    }
}
