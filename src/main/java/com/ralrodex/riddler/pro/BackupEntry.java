/*
 * Holds one backup listing: a display name, the file it refers to and its slot number. The
 * constructor sets all three, and the getters only read them back.
 */
package com.ralrodex.riddler.pro;

import java.io.File;

/**
 * Entry for backup list
 *
 */
public class BackupEntry {
    String name = "";
    File file;
    /**
     * which backup slot
     */
    int slot = -1;

    public BackupEntry(String name, File file, int slot) {
        super();
        this.name = name;
        this.file = file;
        this.slot = slot;
    }

    public String getName() {
        return name;
    }

    public int getSlot() {
        return slot;
    }

    public File getFile() {
        return file;
    }


}
