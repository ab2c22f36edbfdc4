/*
 * Describes one file stored in a holed file: its name, data offset, byte size, expected md5,
 * whether its bytes have been written, and the version it belongs to.
 */
package com.galtenor.lebian.main.bwbx.archive;

public class HoleFileEntry{

    public HoleFileEntry(String name, long position, long size, String md5, boolean inflate,String version) {
        // Name plus version, e.g. a.bin and 100 give a.bin100, so the same name gets a separate
        // row for each version.
        this.id = name+version;
        this.name = name;
        this.position = position;
        this.size = size;
        this.inflate = inflate;
        this.md5 = md5;
        this.version = version;
    }

    private String id;
    private String name;

    private long position;

    public String getId() {
        return id;
    }

    public void setInflated(boolean inflate) {
        this.inflate = inflate;
    }

    /**
     * False for a null target, even when md5 is null too.
     */
    public boolean matchesMd5(String targetMd5){
        return targetMd5 != null && targetMd5.equals(md5);
    }


    public String getMd5() {
        return md5;
    }

    private long size;
    private String md5;

    private boolean inflate;
    private String version;

    public String getName() {
        return name;
    }

    public long getPosition() {
        return position;
    }

    public long getSize() {
        return size;
    }

    public boolean isInflated() {
        return inflate;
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
