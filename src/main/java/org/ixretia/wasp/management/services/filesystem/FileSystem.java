/*
 * Holds the root directory and the default global and per-user quotas, all fixed at construction.
 * The getters return the stored objects themselves, so changing a returned quota changes the
 * default for every later caller.
 */
package org.ixretia.wasp.management.services.filesystem;

import java.io.File;

/**
 * The file system whose root directory and default quotas the system storage works with
 *  
 */
public class FileSystem {

    protected File root;

    protected GlobalQuota defaultGlobalQuota;

    protected UserQuota defaultUserQuota;

    public FileSystem(File root, GlobalQuota defaultGlobalQuota,
            UserQuota defaultUserQuota) {

        this.root = root;
        this.defaultGlobalQuota = defaultGlobalQuota;
        this.defaultUserQuota = defaultUserQuota;
    }

    public File getRoot() {
        return root;
    }

    /**
     * The quota stored on first access; callers that store it clone it first.
     */
    public GlobalQuota getDefaultGlobalQuota() {
        return defaultGlobalQuota;
    }

    /**
     * Returned as is, like the global default; the test expects this to stay 100 after per-user
     * quotas are set.
     */
    public UserQuota getDefaultUserQuota() {
        return defaultUserQuota;
    }
}
