/*
 * Byte-array helpers for copying, joining, padding and trimming; each returns a new array and
 * leaves its input unchanged.
 */
package com.obvania.utils;

import java.util.Arrays;

public class BytesUtil {

    /**
     * count bytes from start; a range past the end throws.
     */
    public static byte[] CloneRange(byte[] bytes, int start, int count) {
        byte[] result = new byte[count];
        System.arraycopy(bytes, start, result, 0, count);
        return result;
    }

    /**
     * Same as Merge called with two arrays.
     */
    public static byte[] MergeTowBytes(byte[] first, byte[] second) {
        return Merge(first, second);
    }

    /**
     * Sizes the result from all part lengths first, then copies each part in order: {1, 2} and {3}
     * give {1, 2, 3}; a null part throws NullPointerException.
     */
    public static byte[] Merge(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    /**
     * Pads with zero bytes on the right up to length; a longer array is returned whole.
     */
    public static byte[] PadRight(byte[] bytes, int length) {
        return Arrays.copyOf(bytes, Math.max(length, bytes.length));
    }

    /**
     * Drops trailing zero bytes; all zeros give an empty array.
     */
    public static byte[] TrimEnd(byte[] bytes) {
        int length = bytes.length;
        // Counts back from the end past zero bytes only: {5, 0, 7, 0, 0} keeps length 3, so the
        // inner zero stays.
        while (length > 0 && bytes[length - 1] == 0) {
            length--;
        }
        return Arrays.copyOf(bytes, length);
    }
}
