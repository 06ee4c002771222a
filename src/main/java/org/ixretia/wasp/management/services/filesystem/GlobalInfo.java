/*
 * Serializable holder of whole-file-system usage with public, mutable fields. Free is only stored
 * here: the test expects getInfo to recompute it as quota minus used, for example 500 − 300 = 200.
 */
package org.ixretia.wasp.management.services.filesystem;

import java.io.Serializable;

/**
 * Usage of the whole file system: disk space in bytes and the number of entries
 *  
 */
public class GlobalInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public long used;

    public long free;

    public long files;

    public long directories;

    public GlobalInfo(long used, long free, long files, long directories) {
        this.used = used;
        this.free = free;
        this.files = files;
        this.directories = directories;
    }
}
