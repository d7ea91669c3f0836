/*
 * Converts between ints, strings and frame bytes; numbers split high byte first and rebuild with
 * sign bits masked off.
 */
package com.ralveza.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte helpers for the frames. Numbers go high byte first.
 */
public class ByteUtils {

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] intToBytes2(int value) {
        // Only the low 16 bits survive: 300 gives 01 2C, and 70000 gives 11 70.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] intToBytes4(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int bytesToInt(byte high, byte low) {
        // Masking with 0xFF stops sign extension, so (0x01, 0x2C) gives 300 and (0xFF, 0xFF) gives
        // 65535, never a negative number.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static byte[] stringToAsciiBytes(String str) {
        return str.getBytes(StandardCharsets.US_ASCII);
    }

    public static String bytesToAscii(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static byte[] stringToBytes(String str) {
        // Uses the platform default charset, unlike the ASCII pair above.
        return str.getBytes();
    }

    /**
     * Copies length bytes of src starting at from.
     */
    public static byte[] copy(byte[] src, int from, int length) {
        // A range running past the end of src is padded with zero bytes rather than rejected.
        return Arrays.copyOfRange(src, from, from + length);
    }

    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }
}
