/*
 * Command-line demo that builds a FileSystem on the given root with default quotas and wraps it in
 * SystemStorageImpl. It then calls each storage operation once and prints the results: info and
 * quotas, a new user quota, one entry's owner and rights, and which names beside root the storage
 * treats as its own.
 */
import com.ixretia.wasp.management.services.filesystem.SystemStorageImpl;

import java.io.File;

import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.GlobalInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.UserInfo;
import org.ixretia.wasp.management.services.filesystem.UserQuota;

/**
 * Usage example: runs each job of the system storage once on a root directory
 *  
 */
public class StorageExample {

    public static void main(String[] args) throws Exception {

        // Exactly root, user and entry name are needed; any other count prints the usage line and
        // returns before anything is created on disk.
        if (args.length != 3) {
            System.out.println("usage: StorageExample <root directory> <user> <entry name>");
            return;
        }

        File root = new File(args[0]).getAbsoluteFile();
        String user = args[1];
        File entry = new File(root, args[2]);

        // Root and any missing parents are created first, because the storage reads and writes its
        // files inside root and in root's parent.
        root.mkdirs();

        FileSystem fs = new FileSystem(root, new GlobalQuota(1000000), new UserQuota(10000));
        SystemStorageImpl storage = new SystemStorageImpl(fs);

        // On a fresh root nothing is stored yet, so this prints used=0 and free equal to the
        // default 1000000.
        GlobalInfo gi = storage.getInfo();
        System.out.println("global info: used=" + gi.used + " free=" + gi.free
                + " files=" + gi.files + " directories=" + gi.directories);
        System.out.println("global quota: maxDiskUsage=" + storage.getQuota().maxDiskUsage);

        UserInfo ui = storage.getInfo(user);
        System.out.println(user + " info: used=" + ui.used + " free=" + ui.free);
        System.out.println(user + " quota: maxDiskUsage=" + storage.getQuota(user).maxDiskUsage);

        storage.setQuota(user, new UserQuota(50000));
        System.out.println(user + " quota set: maxDiskUsage=" + storage.getQuota(user).maxDiskUsage);

        storage.setOwner(entry, user);
        storage.setPermissions(entry, user, 1);
        // Set, then add: rights 1 merged with 2 read back as 3.
        storage.addPermissions(entry, user, 2);
        System.out.println(entry.getName() + ": owner=" + storage.getOwner(entry)
                + " rights of " + user + "=" + storage.getPermissions(entry, user));

        // The info and quota files sit in root's parent rather than in root, so the parent is the
        // directory listed.
        File[] files = root.getParentFile().listFiles();
        for (int i = 0; i < files.length; i++) {
            System.out.println(files[i].getName() + " isSystem=" + storage.isSystem(files[i]));
        }
    }
}
