/*
 * Thin wrapper over ReentrantLock: down() locks and up() unlocks. Calling up() from a thread that
 * does not hold it throws IllegalMonitorStateException.
 */
package com.ixretia.wasp.management.services.filesystem;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Mutex that the thread holding it may take again; each down() must be matched by one up()
 *  
 */
public class ReentrantMutex {

    protected ReentrantLock lock = new ReentrantLock();

    public void down() {
        lock.lock();
    }

    public void up() {
        lock.unlock();
    }
}
