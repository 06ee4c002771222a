/*
 * Checked exception that carries a message and a cause; the test expects the message for a user's
 * unreadable quota to name that user.
 */
package org.ixretia.wasp.management.services.filesystem;

/**
 * Checked exception thrown by the file system service when a storage operation fails
 */
public class FileSystemException extends Exception {

    public FileSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
