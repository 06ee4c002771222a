/*
 * Serializable record of one directory's entries: owners and rights are keyed by the entry's name
 * alone, so the same name in two directories needs two records. Rights form a map of maps, user
 * then entry name. The source file is transient, so a record freshly read from a stream has a null
 * file until setFile is called.
 */
package com.ixretia.wasp.management.services.filesystem;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Owners and rights of all entries of one directory, told apart by entry name
 *  
 */
public class PermissionRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    // owner keyed by entry name
    protected HashMap owners = new HashMap();

    // per user (may be null) a map of rights keyed by entry name
    protected HashMap rights = new HashMap();

    // the file the record was read from; not stored with the record
    protected transient File file;

    public String getOwner(String name) {
        // Gives null when the entry has no owner.
        return (String) owners.get(name);
    }

    public void setOwner(String name, String owner) {
        owners.put(name, owner);
    }

    /**
     * Gives 0 where no rights are set for this user and entry.
     */
    public int getRights(String user, String name) {

        // HashMap accepts a null key, so a null user has its own rights like any named user.
        HashMap userRights = (HashMap) rights.get(user);

        if (userRights == null) {
            // A user with no rights anywhere in the directory reads as 0, just like an entry that
            // has no value.
            return 0;
        }

        Integer result = (Integer) userRights.get(name);

        return result == null ? 0 : result.intValue();
    }

    public void setRights(String user, String name, int value) {

        // The inner map is made on the first write for a user. Any earlier value is replaced, not
        // merged, so any merging must be done before this call.
        HashMap userRights = (HashMap) rights.get(user);

        if (userRights == null) {
            userRights = new HashMap();
            rights.put(user, userRights);
        }

        userRights.put(name, Integer.valueOf(value));
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
