/*
 * Serializable limit for the whole file system. Since its only field is a long, the shallow clone
 * is a full, independent copy, which lets the storage keep the default without sharing it.
 */
package org.ixretia.wasp.management.services.filesystem;

import java.io.Serializable;

/**
 * Limits of the whole file system
 *  
 */
public class GlobalQuota implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    public long maxDiskUsage;

    public GlobalQuota(long maxDiskUsage) {
        this.maxDiskUsage = maxDiskUsage;
    }

    /**
     * Public and returning Object, so callers cast the result back to GlobalQuota.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            // cannot happen: this class is Cloneable
            throw new InternalError(ex);
        }
    }
}
