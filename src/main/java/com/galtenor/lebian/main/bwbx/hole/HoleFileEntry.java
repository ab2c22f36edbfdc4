/*
 * Describes one file stored inside the hole file: its name, the byte offset where its data starts,
 * its length, expected MD5 and whether its data has been written yet. The manager builds these
 * from zip entries, and the index rebuilds them from database rows, using the id as primary key.
 */
package com.galtenor.lebian.main.bwbx.hole;

public class HoleFileEntry {
    private String id;
    private String name;
    private long position;
    private long size;
    private String md5;
    private boolean inflate;
    private String version;

    public HoleFileEntry(String name, long position, long size, String md5, boolean inflate, String version) {
        // The id joins name and version, e.g. name "a.png" with version "105" gives "a.png105", so
        // the same name in two versions gets separate database rows.
        this.id = name + version;
        this.name = name;
        this.position = position;
        this.inflate = inflate;
        this.size = size;
        this.md5 = md5;
        this.version = version;
    }

    public String getMd5() {
        return md5;
    }

    public void setInflated(boolean inflated) {
        this.inflate = inflated;
    }

    /**
     * A null argument gives false instead of being compared with the stored MD5.
     */
    public boolean checkMd5(String md5) {
        return md5 != null && md5.equals(this.md5);
    }

    public long getPosition() {
        return position;
    }

    public boolean isInflated() {
        return inflate;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "HoleFileEntry{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", position=" + position +
                ", size=" + size +
                ", md5='" + md5 + '\'' +
                ", inflate=" + inflate +
                ", version='" + version + '\'' +
                '}';
    }
}
