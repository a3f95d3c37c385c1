package com.priterex.android.essentialkit.common;

/**
 * Carries a byte array, which may be null, across the library's calls.
 */
public class BytesWrapper {

    private final byte[] bytes;

    public BytesWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
