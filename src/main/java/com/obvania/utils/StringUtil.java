/*
 * Left-pads text with zeros to a fixed width.
 */
package com.obvania.utils;

public class StringUtil {

    /**
     * Pads with '0' on the left up to length; a longer value is returned whole.
     */
    public static String PadLeft(String value, int length) {
        StringBuilder builder = new StringBuilder();
        // Appends length minus value.length() zeros: "7" padded to 3 gives "007".
        for (int i = value.length(); i < length; i++) {
            builder.append('0');
        }
        return builder.append(value).toString();
    }
}
