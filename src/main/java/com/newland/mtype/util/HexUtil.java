/*
 * Renders byte arrays as text for toHexString, two characters per byte separated by spaces. Two
 * 256-entry tables are built once, so each byte needs only two array lookups. Empty input and an
 * offset past the end return descriptive text instead of throwing.
 */
package com.newland.mtype.util;

public class HexUtil {
    private static final byte[] HIGH_NIBBLE;
    private static final byte[] LOW_NIBBLE;

    static {
        // Sixteen-entry table indexed by a nibble value from 0 to 15; both lookup tables are
        // filled from it.
        final byte[] lookupTable = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
                65, 66, 67, 68, 69, 70};
        final byte[] highNibble = new byte[256];
        final byte[] lowNibble = new byte[256];
        // For each byte value i, the high table holds the entry for i >>> 4 and the low table the
        // entry for i & 15. For example, i = 60 uses indexes 3 and 12.
        for (int i = 0; i < 256; ++i) {
            highNibble[i] = lookupTable[(i >>> 4)];
            lowNibble[i] = lookupTable[(i & 15)];
        }

        HIGH_NIBBLE = highNibble;
        LOW_NIBBLE = lowNibble;
    }

    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, 0, bytes.length);
    }

    /**
     * Renders at most display bytes starting at from, and the first byte is always written, so a
     * display of 0 still yields one byte. With five bytes, from 1 and display 2, bytes 1 and 2 are
     * written; then i is 3, i - from reaches 2 and the loop stops.
     */
    public static String toHexString(byte[] bytes, int from, int display) {
        if (bytes == null || bytes.length == 0) {
            return "empty";
        }
        if (from >= bytes.length) {
            return "out of length,totallen:" + bytes.length + ",offset:"
                    + from;
        }
        StringBuffer hex = new StringBuffer();
        // Masking with 0xff turns a negative byte into 0-255 so it can index the tables.
        int x = (0xff & bytes[from]);
        hex.append(((char) (HIGH_NIBBLE[x])));
        hex.append(((char) (LOW_NIBBLE[x])));
        int i = from + 1;
        while (i < bytes.length) {
            if (i - from >= display) {
                break;
            }
            hex.append(' ');
            x = (0xff & bytes[i]);
            hex.append(((char) (HIGH_NIBBLE[x])));
            hex.append(((char) (LOW_NIBBLE[x])));
            i++;
        }
        return hex.toString();
    }

}
