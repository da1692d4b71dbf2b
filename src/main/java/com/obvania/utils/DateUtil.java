/*
 * Converts between dates, epoch milliseconds and text, using the default time zone.
 */
package com.obvania.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    /**
     * The default time zone's offset from UTC now, in minutes, east positive: UTC+8 gives 480.
     */
    public static int GetSystemTimeZone() {
        // getOffset at the current instant includes any daylight saving then in effect; dividing
        // milliseconds by 60000 gives minutes.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 60000;
    }

    /**
     * Parses "yyyy/M/d H:m:s" in the default time zone; fields may be unpadded, as in
     * "2024/3/5 9:7:0".
     */
    public static Date fromString(String value) throws ParseException {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // calls.
        return new SimpleDateFormat("yyyy/M/d H:m:s").parse(value);
    }

    /**
     * Epoch milliseconds as local "yyyy-MM-dd HH:mm:ss".
     */
    public static String ToString(long millisecond) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millisecond));
    }
}
