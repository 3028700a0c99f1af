package com.teldario.turgoscope.util;

public class BlueTools {

    // Lower-case hex, so frames compare to strings like "fffe035350".
    public static String bytesToHexString(byte[] bytes) {
        return BitMapTools.bytesToHexString(bytes);
    }
}
