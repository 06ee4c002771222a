/*
 * Reads and writes each record as one Java-serialized object. Each call wraps the caller's stream
 * in a new ObjectInputStream or ObjectOutputStream, so every record carries its own stream header.
 * Records must therefore be read back one per call, with the matching method, in the order they
 * were written. A read PermissionRecord has no file, because that field is transient.
 */
package com.ixretia.wasp.management.services.filesystem.serialization;

import com.ixretia.wasp.management.services.filesystem.PermissionRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.ixretia.wasp.management.services.filesystem.GlobalInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.UserInfo;
import org.ixretia.wasp.management.services.filesystem.UserQuota;

/**
 * Class that reads and writes each record as one serialized object on a stream. The streams are
 * flushed but never closed here: the caller owns and closes them.
 *  
 */
public class ObjectStorageImpl {

    public GlobalInfo readGlobalInfo(DataInputStream in)
        throws IOException, ClassNotFoundException
    {
        // A stored object of another class gets past readObject and fails here with
        // ClassCastException, which is unchecked rather than one of the declared exceptions.
        return (GlobalInfo) readObject(in);
    }

    public UserInfo readUserInfo(DataInputStream in)
        throws IOException, ClassNotFoundException
    {
        return (UserInfo) readObject(in);
    }

    public GlobalQuota readGlobalQuota(DataInputStream in)
        throws IOException, ClassNotFoundException
    {
        return (GlobalQuota) readObject(in);
    }

    public UserQuota readUserQuota(DataInputStream in)
        throws IOException, ClassNotFoundException
    {
        return (UserQuota) readObject(in);
    }

    public PermissionRecord readPermissionRecord(DataInputStream in)
        throws IOException, ClassNotFoundException
    {
        return (PermissionRecord) readObject(in);
    }

    public void writeGlobalInfo(DataOutputStream out, GlobalInfo gi) throws IOException {
        writeObject(out, gi);
    }

    public void writeUserInfo(DataOutputStream out, UserInfo ui) throws IOException {
        writeObject(out, ui);
    }

    public void writeGlobalQuota(DataOutputStream out, GlobalQuota gq) throws IOException {
        writeObject(out, gq);
    }

    public void writeUserQuota(DataOutputStream out, UserQuota uq) throws IOException {
        writeObject(out, uq);
    }

    public void writePermissionRecord(DataOutputStream out, PermissionRecord record)
        throws IOException
    {
        writeObject(out, record);
    }

    protected Object readObject(DataInputStream in)
        throws IOException, ClassNotFoundException
    {
        // The new ObjectInputStream reads and checks a stream header first, so bytes not written
        // by writeObject fail with StreamCorruptedException. It is left unclosed, because closing
        // it would close in.
        return new ObjectInputStream(in).readObject();
    }

    protected void writeObject(DataOutputStream out, Object o) throws IOException {

        // The constructor writes the stream header at once, so each record starts with its own
        // header and can be read alone by readObject.
        ObjectOutputStream oout = new ObjectOutputStream(out);

        oout.writeObject(o);
        // ObjectOutputStream buffers data internally and oout is never closed, so without this
        // flush the record could stay in that buffer and never reach out.
        oout.flush();
    }
}
