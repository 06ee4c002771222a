/*
 * Serializable limit for one user. Its single long field makes the shallow clone a full copy, so a
 * stored per-user quota never shares state with the default.
 */
package org.ixretia.wasp.management.services.filesystem;

import java.io.Serializable;

/**
 * Limits of one user
 *  
 */
public class UserQuota implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    public long maxDiskUsage;

    public UserQuota(long maxDiskUsage) {
        this.maxDiskUsage = maxDiskUsage;
    }

    /**
     * Public and returning Object, so callers cast the result back to UserQuota.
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
