/*
 * Packs ints into single bytes or two bytes high first, and reads the two-byte form back.
 */
package com.obvania.utils;

/**
 * Conversions between ints and the byte forms the loggers use.
 */
public class TypeConvertUtil {

    /**
     * The low byte of the value, 0 to 255.
     */
    public static int GetUint8(int value) {
        return value & 0xFF;
    }

    /**
     * Two bytes, high byte first: 300 gives 01 2C.
     */
    public static byte[] GetDevice2Bytes(int value) {
        // Bits above the low 16 are lost: 70000 gives 11 70, which reads back as 4464.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * The inverse of GetDevice2Bytes, unsigned: 01 2C gives 300.
     */
    public static int GetDeivceUint16(byte[] bytes) {
        // Masking keeps each byte unsigned, so FF FF gives 65535, not -1.
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }
}
