// Stand-in for the BLE library's hex helpers (stubs/: no registry serves the library).
package com.obvania.bluetooth.utils;

public class HexUtil {

    /**
     * Two lowercase hex digits a byte; null or empty gives "".
     */
    public static String formatHexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                builder.append(String.format("%02x", b & 0xFF));
            }
        }
        return builder.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Eight binary digits a byte, high bit first.
     */
    public static String formatBinaryString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            String bits = Integer.toBinaryString(b & 0xFF);
            builder.append("00000000".substring(bits.length())).append(bits);
        }
        return builder.toString();
    }

    public static String formatBinaryString(String hex) {
        return formatBinaryString(hexStringToBytes(hex));
    }

    /**
     * Eight binary digits a byte.
     */
    public static byte[] binaryStringToBytes(String bits) {
        byte[] result = new byte[bits.length() / 8];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        return result;
    }
}
