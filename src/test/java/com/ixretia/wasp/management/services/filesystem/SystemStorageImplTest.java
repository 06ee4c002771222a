/*
 * JUnit 4 tests of SystemStorageImpl, each on a fresh temporary folder holding a root directory,
 * with default quotas of 1000 global and 100 per user. They fix where the hidden files go and how
 * free space follows from quota minus used. They also check that quotas are handed out as copies,
 * how rights merge, that unreadable files raise FileSystemException, and that concurrent updates
 * in one directory are not lost.
 */
package com.ixretia.wasp.management.services.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.management.services.filesystem.GlobalInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.UserInfo;
import org.ixretia.wasp.management.services.filesystem.UserQuota;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemStorageImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private FileSystem fs;
    private SystemStorageImpl storage;

    /**
     * Runs before every test, so each test starts with an empty root and a new storage;
     * TemporaryFolder deletes everything afterwards.
     */
    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("root");
        fs = new FileSystem(root, new GlobalQuota(1000), new UserQuota(100));
        storage = new SystemStorageImpl(fs);
    }

    @Test
    public void globalInfoDerivesFreeFromQuota() throws Exception {
        GlobalInfo gi = storage.getInfo();
        // The first getInfo creates .INFO.fs in root's parent, not in root. With nothing stored
        // yet, used is 0 and free equals the default 1000.
        assertTrue(new File(tmp.getRoot(), ".INFO.fs").exists());
        assertEquals(0, gi.used);
        assertEquals(1000, gi.free);

        // The free of 0 given here is not kept: after the quota drops to 500, free reads back as
        // 500 − 300 = 200.
        storage.setInfo(new GlobalInfo(300, 0, 4, 2));
        storage.setQuota(new GlobalQuota(500));
        gi = storage.getInfo();
        assertEquals(300, gi.used);
        assertEquals(200, gi.free);
        assertEquals(4, gi.files);
        assertEquals(2, gi.directories);
    }

    @Test
    public void userInfoIsKeptPerUser() throws Exception {
        // bob has nothing stored yet, so his free is the default user quota of 100.
        assertEquals(100, storage.getInfo("bob").free);

        storage.setQuota("bob", new UserQuota(50));
        // A quota of 50 and used of 20 give free 30; the 0 passed as free is ignored.
        storage.setInfo("bob", new UserInfo(20, 0, 1, 2, 3, 4));
        UserInfo ui = storage.getInfo("bob");
        assertEquals(20, ui.used);
        assertEquals(30, ui.free);
        assertEquals(3, ui.uploaded);
        assertEquals(4, ui.downloaded);

        // alice sees none of bob's data and gets the defaults.
        UserInfo other = storage.getInfo("alice");
        assertEquals(0, other.used);
        assertEquals(100, other.free);
    }

    @Test
    public void globalQuotaStoresACopyOfTheDefault() throws Exception {
        GlobalQuota gq = storage.getQuota();
        // Writing to the returned quota must change neither the default nor the stored value, so
        // getQuota has to hand out a copy.
        gq.maxDiskUsage = 5;
        assertEquals(1000, fs.getDefaultGlobalQuota().maxDiskUsage);
        assertEquals(1000, storage.getQuota().maxDiskUsage);

        storage.setQuota(new GlobalQuota(42));
        assertEquals(42, storage.getQuota().maxDiskUsage);
    }

    @Test
    public void userQuotaIsKeptPerUser() throws Exception {
        // The same copy rule holds per user: changing the returned object leaves bob's stored
        // quota at 100.
        storage.getQuota("bob").maxDiskUsage = 5;
        assertEquals(100, storage.getQuota("bob").maxDiskUsage);

        storage.setQuota("bob", new UserQuota(7));
        assertEquals(7, storage.getQuota("bob").maxDiskUsage);
        assertEquals(100, storage.getQuota("alice").maxDiskUsage);
        assertEquals(100, fs.getDefaultUserQuota().maxDiskUsage);
    }

    @Test
    public void rightsAreSetMergedAndKeptPerUserAndEntry() throws Exception {
        File a = new File(root, "a");
        File b = new File(root, "b");
        // root has no permission record yet, so rights read as 0 instead of failing.
        assertEquals(0, storage.getPermissions(a, "bob"));

        storage.setPermissions(a, "bob", 1);
        // An add merges into what is there, so 1 with 4 gives 5. A set replaces it, so setting 2
        // afterwards reads back 2.
        storage.addPermissions(a, "bob", 4);
        assertEquals(5, storage.getPermissions(a, "bob"));
        storage.setPermissions(a, "bob", 2);
        assertEquals(2, storage.getPermissions(a, "bob"));

        // A null user is a valid key with its own rights. The user alice and the sibling entry b
        // keep 0.
        storage.setPermissions(a, null, 8);
        assertEquals(8, storage.getPermissions(a, null));
        assertEquals(0, storage.getPermissions(a, "alice"));
        assertEquals(0, storage.getPermissions(b, "bob"));
    }

    @Test
    public void wholeRecordIsWrittenBack() throws Exception {
        File a = new File(root, "a");
        storage.setPermissions(a, "bob", 1);

        // The record covers all of root's entries and is keyed by the bare name "a". The changes
        // below are made to it in memory and persisted only by updatePermissionRecord.
        PermissionRecord record = storage.getPermissionRecord(a);
        record.setOwner("a", "carol");
        record.setRights("bob", "a", 6);
        storage.updatePermissionRecord(record);

        assertEquals("carol", storage.getOwner(a));
        assertEquals(6, storage.getPermissions(a, "bob"));
    }

    @Test
    public void ownerIsKeptPerEntryAndDirectory() throws Exception {
        File sub = new File(root, "sub");
        sub.mkdir();

        storage.setOwner(new File(root, "a"), "bob");
        storage.setOwner(new File(root, "b"), "alice");
        assertEquals("bob", storage.getOwner(new File(root, "a")));
        assertEquals("alice", storage.getOwner(new File(root, "b")));
        assertNull(storage.getOwner(new File(root, "c")));
        // Owners are kept per directory: sub/a has no owner even though root/a has one. An unknown
        // name also gives null.
        assertNull(storage.getOwner(new File(sub, "a")));
    }

    @Test
    public void systemFilesAreRecognised() throws Exception {
        // The info and quota files, global and per user, sit in root's parent, with the user's
        // name between the leading dot and INFO or QUOTA. The permission file sits inside the
        // directory it describes.
        File parent = tmp.getRoot();
        String[] names = {".INFO.fs", ".bob.INFO.fs", ".QUOTA.fs", ".bob.QUOTA.fs"};
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], storage.isSystem(new File(parent, names[i])));
        }
        assertTrue(storage.isSystem(new File(root, ".PERM.fs")));
        assertFalse(storage.isSystem(new File(root, "notes.txt")));
    }

    @Test
    public void corruptFilesThrow() throws Exception {
        // Reading an unreadable quota file must raise FileSystemException naming bob rather than
        // fall back to the default.
        writeGarbage(new File(tmp.getRoot(), ".bob.QUOTA.fs"));
        try {
            storage.getQuota("bob");
            fail();
        } catch (FileSystemException ex) {
            assertTrue(ex.getMessage().contains("bob"));
        }

        // An unreadable permission record in root must fail the same way.
        writeGarbage(new File(root, ".PERM.fs"));
        try {
            storage.getPermissions(new File(root, "a"), "bob");
            fail();
        } catch (FileSystemException ex) {
            // expected
        }
    }

    @Test(timeout = 20000)
    public void concurrentUpdatesInOneDirectoryAllSurvive() throws Exception {
        Thread[] threads = new Thread[2];
        final Exception[] errors = new Exception[threads.length];
        for (int t = 0; t < threads.length; t++) {
            final int n = t;
            threads[t] = new Thread() {
                public void run() {
                    try {
                        for (int i = 0; i < 50; i++) {
                            // Names like "1-49" keep every entry distinct across threads and
                            // iterations.
                            storage.setPermissions(new File(root, n + "-" + i), "bob", 1);
                        }
                    } catch (Exception ex) {
                        // An exception in a worker thread does not fail the test on its own, so it
                        // is kept and asserted after join.
                        errors[n] = ex;
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
            assertNull(errors[t]);
            for (int i = 0; i < 50; i++) {
                assertEquals(1, storage.getPermissions(new File(root, t + "-" + i), "bob"));
            }
        }
    }

    /**
     * Replaces f's content with four bytes that no read method can parse as a stored object.
     */
    private static void writeGarbage(File f) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] {1, 2, 3, 4});
        out.close();
    }
}
