/*
 * Accepts any file whose name ends in ".cfg". The stored VersionManager is never consulted.
 */
package com.galtenor.lebian.main;

import java.io.File;
import java.io.FilenameFilter;

class CfgFileFilter implements FilenameFilter
{
    final VersionManager cacheManager;

    CfgFileFilter(VersionManager cacheManager)
    {
        this.cacheManager = cacheManager;
    }

    public boolean accept(File file, String name)
    {
        return name.endsWith(".cfg");
    }
}
