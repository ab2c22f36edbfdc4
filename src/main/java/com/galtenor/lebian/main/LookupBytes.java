/*
 * Holds one static byte array. getData returns that same array, so a change made by any caller is
 * seen by all.
 */
package com.galtenor.lebian.main;

public class LookupBytes {
    // placeholder key bytes
    private static byte[] data = {'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', '0', '0', '0', '0'};

    public static byte[] getData() {
        return data;
    }
}
