/*
 * Builds a ZipDirectory from text lines. The first line constructs it, lines containing
 * "lebian_hu_list-" load the entry list, and every other line loads central directory data. An
 * empty array gives null.
 */
package com.galtenor.lebian.main;

import java.io.IOException;

public class HuListParser {

    public static ZipDirectory parse(String[] linesOfFile) throws IOException {
        ZipDirectory directory = null;
        for (String line : linesOfFile) {
            if (directory == null) {
                directory = new ZipDirectory(line);
            } else if (line.contains("lebian_hu_list-")) {
                directory.loadEntryList(line);
            } else {
                directory.loadCentralDirectory(line);
            }
        }
        return directory;
    }
}
