/*
 * Persists file-system metadata as small binary files stored next to the data. This covers global
 * and per-user usage info, global and per-user quotas, and per-directory permission and owner
 * records. Each public accessor works out the metadata file's path, takes a mutex keyed by that
 * path, and reads the file. If the file is missing, it creates it and seeds it from defaults held
 * by the FileSystem, then releases the mutex in a finally block. The typed read and write helpers
 * open a data stream on one file and hand the encoding to ObjectStorageImpl. isSystem lets other
 * code recognise these metadata files by their name suffix.
 */
package com.ixretia.wasp.management.services.filesystem;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.services.filesystem.serialization.ObjectStorageImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.management.services.filesystem.GlobalInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.UserInfo;
import org.ixretia.wasp.management.services.filesystem.UserQuota;

/**
 * Class that implements read/write of global and user information including
 * permissions and quotas
 *  
 */
public class SystemStorageImpl extends ObjectStorageImpl implements SystemStorage {

    /**
     * A logger shared by all instances; the stream helpers and getQuota(user) log failures here
     * before rethrowing them as FileSystemException.
     */
    protected static Category cat = Category
            .getCategory(SystemStorageImpl.class.getName());

    /**
     * Supplies the root directory that the info and quota files are placed beside. It also
     * supplies the default global and user quotas used when a metadata file is first created.
     */
    protected FileSystem fs;

    // mutexes keyed by file path
    protected HashMap mutexes;
    
    /**
     * Starts with an empty mutex map; lock adds a mutex the first time a given path is seen.
     */
    public SystemStorageImpl(FileSystem fs) {
        super();

        this.fs = fs;
        mutexes = new HashMap ();
    }

    /**
     * Finds or creates the mutex for f's path while holding the map's monitor, then blocks on it
     * only after leaving that block. This way, a thread waiting for one metadata file does not
     * stop other threads from locking different paths. Entries are never removed, so the map grows
     * by one per distinct path string. Keys are compared exactly as File.getPath returns them, not
     * as canonical paths.
     */
    protected void lock(File f) {

        ReentrantMutex mutex = null;

        synchronized (mutexes) {
            String mutName = f.getPath();

            mutex = (ReentrantMutex) mutexes.get(mutName);
            if (mutex == null) {
                mutex = new ReentrantMutex ();
                mutexes.put(mutName, mutex);
            }
        }

        mutex.down();
    }

    /**
     * Must only follow a lock on the same path, because it looks the mutex up without creating
     * one; a path never passed to lock yields null here. Only the map lookup is synchronized, and
     * the release happens outside it.
     */
    protected void unlock(File f) {

        final ReentrantMutex mutex;

        synchronized (mutexes) {
            mutex = (ReentrantMutex) mutexes.get(f.getPath());
        }

        mutex.up();
    }

    protected String getGlobalInfoFileName() {
        return ".INFO.fs";
    }

    /**
     * The user name goes between the leading dot and the suffix. For example, user "bob" gives
     * ".bob.INFO.fs", and a null user gives "..INFO.fs", which still ends in the suffix that
     * isSystem checks.
     */
    protected String getUserInfoFileName(String userName) {
        return "."
                + (userName == null ? "" : userName)
                + ".INFO.fs";
    }

    protected String getPermissionFileName() {
        return ".PERM.fs";
    }

    protected String getGlobalQuotaFileName() {
        return ".QUOTA.fs";
    }

    protected String getUserQuotaFileName(String userName) {
        return "."
                + (userName == null ? "" : userName)
                + ".QUOTA.fs";
    }

    /**
     * Places the metadata file in f's parent directory, not inside f. Because callers pass the
     * root, the global and per-user files end up beside the root directory.
     */
    protected File getInfoFile(final File f, String infoFileName) {

        return new File(f.getParentFile(), infoFileName);
    }

    /**
     * There is one permission file per directory: every file in the same directory maps to the
     * same .PERM.fs. The entries inside it are told apart by each file's simple name.
     */
    protected File getPermissionFile(final File f) {

        return new File(f.getParent(), getPermissionFileName());
    }

    protected File getQuotaFile(final File f, String quotaFileName) {

        return new File(f.getParentFile(), quotaFileName);
    }

    /**
     * Reads the global usage record, seeding it on first use with zero usage and the default
     * global disk limit. It then recomputes free space from the current quota instead of using the
     * stored value.
     */
    public GlobalInfo getInfo() throws FileSystemException {

        File f = null;

        GlobalInfo info = null;
        try {
            f = getInfoFile(fs.getRoot(), getGlobalInfoFileName());
            lock(f);

            if (f.exists()) {
                info = readGlobalInfo(f);
            } else {
                // create empty global info file
                f.createNewFile();

                info = new GlobalInfo(0, fs.getDefaultGlobalQuota().maxDiskUsage, 0, 0);

                writeGlobalInfo(f, info);

            }

            // getQuota takes the quota file's mutex while this method still holds the info file's
            // mutex, so here the info lock always comes before the quota lock. Example: a quota of
            // 1000 with 250 used gives 750 free.
            info.free = getQuota().maxDiskUsage - info.used;

        } catch (Exception ex) {

            // Catches every exception, runtime ones included, so any failure reaches callers as
            // FileSystemException; the finally block still releases the mutex.
            throw new FileSystemException("Error:", ex);
        } finally {
            if (f != null) {

                unlock(f);
            }
        }

        return info;
    }

    /**
     * Replaces the whole global info file with gi while holding that file's mutex. The stream
     * opened by writeGlobalInfo truncates any earlier content.
     */
    public void setInfo(GlobalInfo gi) throws FileSystemException {
        File f = null;

        try {

            f = getInfoFile(fs.getRoot(), getGlobalInfoFileName());
            lock(f);

            if (f.exists()) {

                f.createNewFile();
            }

            writeGlobalInfo(f, gi);

        } catch (Exception ex) {

            throw new FileSystemException("Error:", ex);
        } finally {

            if (f != null) {

                unlock(f);
            }
        }
    }

    /**
     * Follows the same flow as the global getInfo, keyed by the user's file name. Only an
     * IOException from the creation step is wrapped here; other failures propagate unchanged,
     * while the finally block still releases the mutex.
     */
    public UserInfo getInfo(String user)
            throws FileSystemException {

        File f = null;

        UserInfo info = null;
        try {
            f = getInfoFile(fs.getRoot(), getUserInfoFileName(user));
            lock(f);

            if (f.exists()) {

                info = readUserInfo(f);
            } else {

                // create empty user info file

                try {
                    f.createNewFile();

                    UserQuota def = fs.getDefaultUserQuota();

                    info = new UserInfo(0, def.maxDiskUsage, 0, 0, 0, 0);

                    writeUserInfo(f, info);

                } catch (IOException ex) {
                    throw new FileSystemException("Error:", ex);
                }
            }
            // Free space is recomputed against the user's quota. getQuota(user) may itself create
            // that quota file from the defaults, locking it while this info file's mutex is held.
            info.free = getQuota(user).maxDiskUsage - info.used;

        } finally {

            if (f != null) {
                unlock(f);
            }
        }

        return info;
    }

    /**
     * Overwrites the user's info file with ui under its mutex. Any exception, including a
     * FileSystemException from writeUserInfo, is wrapped once more.
     */
    public void setInfo(String user, UserInfo ui) throws FileSystemException {
        File f = null;

        try {

            f = getInfoFile(fs.getRoot(), getUserInfoFileName(user));
            lock(f);

            if (f.exists()) {

                f.createNewFile();
            }

            writeUserInfo(f, ui);

        } catch (Exception ex) {

            throw new FileSystemException("Error:", ex);
        } finally {

            if (f != null) {

                unlock(f);
            }
        }
    }

    /**
     * Loads the record for f's directory, creating and saving an empty one if no permission file
     * exists yet. It attaches the source file to the record so that the setters and
     * updatePermissionRecord can write it back to the same place.
     */
    public PermissionRecord getPermissionRecord(final File f) throws FileSystemException {

        File rightsFile = null;
        PermissionRecord result = null;
        try {
            rightsFile = getPermissionFile(f);
            lock(rightsFile);

            if (!rightsFile.exists()) {
                // create an empty file
                rightsFile.createNewFile();
                result = new PermissionRecord();
                writePermissionRecord(rightsFile, result);
            } else {
                result = readPermissionRecord(rightsFile);
            }
            result.setFile(rightsFile);
        } catch (IOException ex) {

            throw new FileSystemException("Error:", ex);
        } finally {
            if (rightsFile != null) unlock(rightsFile);
        }

        return result;
    }

    public int getPermissions(final File f, String user)
        throws FileSystemException
    {

        // The lock is released once the record is read, so the rights returned are a snapshot.
        // return rights for this file
        return getPermissionRecord(f).getRights(user, f.getName());
    }

    /**
     * Performs a read-modify-write of one user's rights while holding the permission file's mutex.
     * Because getPermissionRecord resolves the same path, the same thread takes that mutex a
     * second time inside it, so this relies on the mutex letting its holder enter again. Holding
     * the outer lock across the read and the write keeps another writer from slipping in between
     * them.
     */
    public void setPermissions(final File f, String user, int rights)
        throws FileSystemException
    {
        File lockFile = null;

        try {
            lockFile = getPermissionFile(f);

            lock(lockFile);

            PermissionRecord result = getPermissionRecord(f);

            // replace rights for this file
            result.setRights(user, f.getName(), rights);

            writePermissionRecord(result.getFile(), result);

        } finally {
            if (lockFile != null) unlock(lockFile);
        }
    }

    /**
     * Works like setPermissions but ORs the new bits into the existing ones. For example, existing
     * bits 0101 plus rights 0010 store 0111. No bit is ever cleared by this method.
     */
    public void addPermissions(File f, String user, int rights)
        throws FileSystemException
    {
        // add given rights to the existing ones
        File lockFile = null;

        try {
            lockFile = getPermissionFile(f);

            lock(lockFile);

            PermissionRecord result = getPermissionRecord(f);

            // merge rights for this file
            result.setRights(user, f.getName(),
                    rights | result.getRights(user, f.getName()));

            writePermissionRecord(result.getFile(), result);
        } finally {
            if (lockFile != null) unlock(lockFile);
        }
    }

    /**
     * Writes a record back to the file it carries, which is normally the one set by
     * getPermissionRecord. That file decides both which mutex is taken and where the bytes go, so
     * it must be set before calling.
     */
    public void updatePermissionRecord(PermissionRecord permissions)
        throws FileSystemException
    {
        File rightsFile = null;

        try {
            rightsFile = permissions.getFile();

            lock(rightsFile);

            writePermissionRecord(rightsFile, permissions);
        } finally {
            if (rightsFile != null) unlock(rightsFile);
        }
    }

    /**
     * Uses the same load-or-create step as getPermissionRecord but does not attach the file. The
     * owner lookup runs after the mutex has been released, on the record already held in memory.
     */
    public String getOwner(final File f) throws FileSystemException {

        File rightsFile = null;
        PermissionRecord result = null;
        try {
            rightsFile = getPermissionFile(f);
            lock(rightsFile);

            if (!rightsFile.exists()) {
                // create an empty file
                rightsFile.createNewFile();
                result = new PermissionRecord();
                writePermissionRecord(rightsFile, result);
            } else {
                result = readPermissionRecord(rightsFile);
            }

        } catch (IOException ex) {

            throw new FileSystemException("Error:", ex);
        } finally {
            if (rightsFile != null) unlock(rightsFile);
        }

        // return owner of this file
        return result.getOwner(f.getName());
    }

    /**
     * When the permission file is missing, the new empty record is not saved on its own. The
     * single write at the end stores the record with the owner already set, replacing the previous
     * file contents.
     */
    public void setOwner(File f, String owner) throws FileSystemException {

        File rightsFile = null;
        PermissionRecord result = null;
        try {
            rightsFile = getPermissionFile(f);

            lock(rightsFile);

            if (!rightsFile.exists()) {
                // create an empty file
                rightsFile.createNewFile();
                result = new PermissionRecord();
            } else {
                result = readPermissionRecord(rightsFile);
            }

            // set owner
            result.setOwner(f.getName(), owner);

            writePermissionRecord(rightsFile, result);

        } catch (IOException ex) {

            throw new FileSystemException("Error:", ex);
        } finally {
            if (rightsFile != null) unlock(rightsFile);
        }
    }

    /**
     * Returns the stored global quota. On first use, it stores and returns a clone of the file
     * system's default rather than the default object itself. Any exception is wrapped, and the
     * mutex is released in finally.
     */
    public GlobalQuota getQuota() throws FileSystemException {

        File f = null;

        GlobalQuota gq = null;

        try {
            f = getQuotaFile(fs.getRoot(), getGlobalQuotaFileName());
            lock(f);

            if (f.exists()) {

               gq = readGlobalQuota(f);

            } else {

                // create empty quota file

                f.createNewFile();

                gq = (GlobalQuota) fs.getDefaultGlobalQuota().clone();

                writeGlobalQuota(f, gq);
            }
        } catch (Exception ex) {

            throw new FileSystemException("Error:", ex);
        } finally
        {
            if (f != null) unlock(f);
        }

        return gq;
    }

    /**
     * The per-user counterpart of getQuota. Failures are logged with the user name before being
     * wrapped, so the log shows which user's quota file could not be read or created.
     */
    public UserQuota getQuota(String user) throws FileSystemException {

        File f = null;

        UserQuota uq = null;

        try {
            f = getQuotaFile(fs.getRoot(), getUserQuotaFileName(user));
            lock(f);

            if (f.exists()) {

                uq = readUserQuota(f);

            } else {

                // create empty user quota file

                f.createNewFile();

				uq = (UserQuota)fs.getDefaultUserQuota().clone();
                writeUserQuota(f, uq);
            }
        } catch (Exception ex) {
            cat.error("Unable to read users quota: user=" + user, ex);
            throw new FileSystemException("Unable to read users quota: user="
                    + user, ex);
        } finally
        {
            if (f != null) unlock(f);
        }

        return uq;
    }

    /**
     * Creates the quota file if it is missing, then replaces its contents with gq. Only an
     * IOException is wrapped with the quota's text; a FileSystemException from writeGlobalQuota
     * passes through unchanged.
     */
    public void setQuota(GlobalQuota gq) throws FileSystemException {

        File f = null;

        try {
            f = getQuotaFile(fs.getRoot(), getGlobalQuotaFileName());
            lock(f);

            if (!f.exists()) {

                f.createNewFile();

            }
            writeGlobalQuota(f, gq);

        } catch (IOException ex) {
            throw new FileSystemException("Unable to set quota:" + gq, ex);
        } finally
        {
            if (f != null) unlock(f);
        }
    }

    /**
     * Same create-then-overwrite flow as setQuota(GlobalQuota), applied to the user's quota file
     * name.
     */
    public void setQuota(String user, UserQuota uq) throws FileSystemException {

        File f = null;

        try {
            f = getQuotaFile(fs.getRoot(), getUserQuotaFileName(user));
            lock(f);

            if (!f.exists()) {

                f.createNewFile();
            }

            writeUserQuota(f, uq);

        } catch (IOException ex) {

            throw new FileSystemException("Unable to set quota:" + uq, ex);
        } finally
        {
            if (f != null) unlock(f);
        }
    }

    /**
     * Opens a fresh stream on f, lets the superclass decode it, and closes the stream in finally.
     * Open and decode errors are logged and wrapped. A failure while closing is only logged, so it
     * cannot replace the returned value or the original exception. Callers take the file's mutex
     * around this method; the method itself does not lock.
     */
    public GlobalInfo readGlobalInfo(File f) throws FileSystemException
    {
        DataInputStream rdr = null;

        try {
            rdr = new DataInputStream(new FileInputStream(f));

            return super.readGlobalInfo(rdr);

        } catch (Exception ex) {

            cat.error("Error:", ex);
            throw new FileSystemException("Error:", ex);

        } finally {
            try {

                if (rdr != null) rdr.close();

            } catch (Exception ex) {

                cat.error("Error:", ex);
            }
        }
    }

    /**
     * Same pattern as readGlobalInfo, decoding a UserInfo.
     */
    public UserInfo readUserInfo(File f) throws FileSystemException {
        DataInputStream rdr = null;

        try {
            rdr = new DataInputStream(new FileInputStream(f));

            return super.readUserInfo(rdr);

        } catch (Exception ex) {

            cat.error("Error:", ex);
            throw new FileSystemException("Error:", ex);

        } finally {
            try {

                if (rdr != null) rdr.close();

            } catch (Exception ex) {

                cat.error("Error:", ex);
            }
        }
    }

    /**
     * Same pattern as readGlobalInfo, decoding a GlobalQuota.
     */
    public GlobalQuota readGlobalQuota(File f) throws FileSystemException {
        DataInputStream rdr = null;

        try {
            rdr = new DataInputStream(new FileInputStream(f));

            return super.readGlobalQuota(rdr);

        } catch (Exception ex) {

            cat.error("Error:", ex);
            throw new FileSystemException("Error:", ex);

        } finally {
            try {

                if (rdr != null) rdr.close();

            } catch (Exception ex) {

                cat.error("Error:", ex);
            }
        }
    }

    /**
     * Same pattern as readGlobalInfo, decoding a UserQuota.
     */
    public UserQuota readUserQuota(File f) throws FileSystemException {
        DataInputStream rdr = null;

        try {
            rdr = new DataInputStream(new FileInputStream(f));

            return super.readUserQuota(rdr);

        } catch (Exception ex) {

            cat.error("Error:", ex);
            throw new FileSystemException("Error:", ex);

        } finally {
            try {

                if (rdr != null) rdr.close();

            } catch (Exception ex) {

                cat.error("Error:", ex);
            }
        }
    }

    /**
     * Same pattern as readGlobalInfo, decoding a PermissionRecord. The file reference is not set
     * on the returned record; getPermissionRecord does that.
     */
    public PermissionRecord readPermissionRecord(final File f) throws FileSystemException {
        DataInputStream rdr = null;

        try {
            rdr = new DataInputStream(new FileInputStream(f));

            return super.readPermissionRecord(rdr);

        } catch (Exception ex) {

            cat.error("Error:", ex);
            throw new FileSystemException("Error:", ex);

        } finally {
            try {

                if (rdr != null)
                    rdr.close();

            } catch (Exception ex) {

                cat.error("Error:", ex);
            }
        }
    }

    /**
     * Opening a FileOutputStream truncates f, so each call replaces the whole file rather than
     * appending to it. Encoding errors are logged and wrapped, while close errors are only logged.
     */
    public void writeGlobalInfo(File f, GlobalInfo gi) throws FileSystemException {
        DataOutputStream dout = null;

        try {
            dout = new DataOutputStream(new FileOutputStream(f));

            super.writeGlobalInfo(dout, gi);

        } catch (Exception ex) {
            cat.error("Error:", ex);
            throw new FileSystemException("Error:", ex);
        } finally {
            try {
                if (dout != null) dout.close();
            } catch (Exception ex) {
                cat.error("Error:", ex);
            }

        }
    }

    /**
     * Same truncating write as writeGlobalInfo, encoding a UserInfo.
     */
    public void writeUserInfo(File f, UserInfo ui) throws FileSystemException {
        DataOutputStream dout = null;
        try {
            dout = new DataOutputStream(new FileOutputStream(f));

            super.writeUserInfo(dout, ui);

        } catch (Exception ex) {
            cat.error("Error:", ex);
            throw new FileSystemException("Error:", ex);
        } finally {
            try {
                if (dout != null) dout.close();
            } catch (Exception ex) {
                cat.error("Error:", ex);
            }

        }
    }

    /**
     * Same truncating write as writeGlobalInfo, encoding a GlobalQuota.
     */
    public void writeGlobalQuota(File f, GlobalQuota gq) throws FileSystemException {
        DataOutputStream dout = null;

        try {
            dout = new DataOutputStream(new FileOutputStream(f));

            super.writeGlobalQuota(dout, gq);

        } catch (Exception ex) {
            cat.error("Error:", ex);
            throw new FileSystemException("Error:", ex);
        } finally {
            try {
                if (dout != null) dout.close();
            } catch (Exception ex) {
                cat.error("Error:", ex);
            }
        }
    }

    /**
     * Same truncating write as writeGlobalInfo, encoding a UserQuota.
     */
    public void writeUserQuota(File f, UserQuota uq) throws FileSystemException {
        DataOutputStream dout = null;
        try {
            dout = new DataOutputStream(new FileOutputStream(f));

            super.writeUserQuota(dout, uq);

        } catch (Exception ex) {
            cat.error("Error:", ex);
            throw new FileSystemException("Error:", ex);
        } finally {
            try {
                if (dout != null) dout.close();
            } catch (Exception ex) {
                cat.error("Error:", ex);
            }
        }
    }

    /**
     * Same truncating write as writeGlobalInfo; the whole directory's permission record is
     * rewritten on every change.
     */
    public void writePermissionRecord(File f, PermissionRecord record)
        throws FileSystemException
    {
        DataOutputStream dout = null;
        try {
            dout = new DataOutputStream(new FileOutputStream(f));

            super.writePermissionRecord(dout, record);

        } catch (Exception ex) {
            cat.error("Error:", ex);
            throw new FileSystemException("Error:", ex);
        } finally {
            try {
                if (dout != null) dout.close();
            } catch (Exception ex) {
                cat.error("Error:", ex);
            }
        }
    }

    /**
     * Classifies metadata files by suffix only, matching the names built by the file-name methods
     * above. Any file whose name ends in one of these suffixes is treated the same way. For
     * example, "notes.QUOTA.fs" counts as a system file.
     */
    public boolean isSystem(File f) {

        String name = f.getName();

        if (name == null) {

            return false;
        }

        if (name.endsWith(".INFO.fs")
                || name.endsWith(".PERM.fs")
                || name.endsWith(".QUOTA.fs")) {

            return true;
        }

        return false;
    }

}
