/*
 * Holds a path together with the size and offset of one region, all set once at construction.
 */
package com.galtenor.lebian.main;

public class BigFileInfo {
        int offset;
        String path;
        int size;

        public BigFileInfo(String path, int size, int offset){
            this.path = path;
            this.size = size;
            this.offset = offset;
        }
    }
