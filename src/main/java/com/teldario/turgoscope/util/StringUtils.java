/*
 * Forwards to BitMapTools.hexStringToBytes, so null or empty text gives null.
 */
package com.teldario.turgoscope.util;

public class StringUtils {

    public static byte[] hexStringToByteArray(String s) {
        return BitMapTools.hexStringToBytes(s);
    }
}
