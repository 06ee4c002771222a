/*
 * Serializable per-user usage with public, mutable fields. In the test getInfo(user) recomputes
 * free from the user's quota, for example 50 − 20 = 30, while uploaded and downloaded come back
 * exactly as stored.
 */
package org.ixretia.wasp.management.services.filesystem;

import java.io.Serializable;

/**
 * Usage of one user: disk space in bytes, the number of entries and the bytes moved in and out
 *  
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public long used;

    public long free;

    public long files;

    public long directories;

    public long uploaded;

    public long downloaded;

    public UserInfo(long used, long free, long files, long directories,
            long uploaded, long downloaded) {
        this.used = used;
        this.free = free;
        this.files = files;
        this.directories = directories;
        this.uploaded = uploaded;
        this.downloaded = downloaded;
    }
}
