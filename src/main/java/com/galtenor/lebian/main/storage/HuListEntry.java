/*
 * Holds one hu-list line's path value and whether its "-f" flag marked the entry missing.
 */
package com.galtenor.lebian.main.storage;

/**
 * 记录hu文件项
 */
public class HuListEntry {
    private boolean missing;
    private String path;
    
    public HuListEntry(boolean missing, String path) {
        this.missing = missing;
        this.path = path;
    }
    
    public String getPath() {
        return path;
    }
    
    public boolean isMissing() {
        return missing;
    }
}
