/*
 * Extracts data from Bluetooth LE advertising records given as hex text, by walking their
 * length-prefixed AD structures.
 */
package com.obvania.utils;

import java.util.ArrayList;
import java.util.List;

public class BroadcastPacketsUtil {

    /**
     * Walks the AD structures of a scan record in hex (length byte, type byte, data) and returns,
     * in order, the hex data of each structure whose type is adType, e.g. "16" for service data
     * and "ff" for manufacturer data, compared without regard to case. Returns null when none
     * match. A zero length ends the record.
     */
    public static List<String> GetScanParam(String scanRecord, String adType) {
        List<String> result = new ArrayList<>();
        int index = 0;
        // Four hex characters are the least a structure needs: its length byte and its type byte.
        while (index + 4 <= scanRecord.length()) {
            int length = Integer.parseInt(scanRecord.substring(index, index + 2), 16);
            // The length counts the type byte and the data, two hex characters each; for "1416" at
            // index 0 with 19 data bytes, end is 0 + 2 + 40 = 42.
            int end = index + 2 + length * 2;
            // A structure that runs past the record also ends the walk and is dropped.
            if (length == 0 || end > scanRecord.length()) {
                break;
            }
            if (scanRecord.substring(index + 2, index + 4).equalsIgnoreCase(adType)) {
                result.add(scanRecord.substring(index + 4, end));
            }
            index = end;
        }
        return result.isEmpty() ? null : result;
    }
}
