/*
 * Declares storage of usage info and quotas, both for the whole file system and per user, plus
 * owners and rights per entry. Every call except isSystem may fail with FileSystemException.
 * Rights can be changed one entry at a time by File, or through a whole PermissionRecord for the
 * entry's directory that updatePermissionRecord stores back.
 */
package com.ixretia.wasp.management.services.filesystem;

import java.io.File;

import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.management.services.filesystem.GlobalInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.UserInfo;
import org.ixretia.wasp.management.services.filesystem.UserQuota;

/**
 * Storage of global and user information including permissions and quotas
 *  
 */
public interface SystemStorage {

    public GlobalInfo getInfo() throws FileSystemException;

    public void setInfo(GlobalInfo gi) throws FileSystemException;

    public UserInfo getInfo(String user) throws FileSystemException;

    public void setInfo(String user, UserInfo ui) throws FileSystemException;

    /**
     * The result covers every entry of f's directory, not only f. It is changed in memory and then
     * passed to updatePermissionRecord.
     */
    public PermissionRecord getPermissionRecord(File f) throws FileSystemException;

    public int getPermissions(File f, String user) throws FileSystemException;

    public void setPermissions(File f, String user, int rights)
        throws FileSystemException;

    /**
     * Merges with the rights already held instead of replacing them. The test expects 1 followed
     * by an add of 4 to read back as 5.
     */
    public void addPermissions(File f, String user, int rights)
        throws FileSystemException;

    public void updatePermissionRecord(PermissionRecord permissions)
        throws FileSystemException;

    /**
     * The test expects null for an entry that has no owner set.
     */
    public String getOwner(File f) throws FileSystemException;

    public void setOwner(File f, String owner) throws FileSystemException;

    public GlobalQuota getQuota() throws FileSystemException;

    public UserQuota getQuota(String user) throws FileSystemException;

    public void setQuota(GlobalQuota gq) throws FileSystemException;

    public void setQuota(String user, UserQuota uq) throws FileSystemException;

    /**
     * Tells whether f is one of the storage's own hidden files.
     */
    public boolean isSystem(File f);
}
