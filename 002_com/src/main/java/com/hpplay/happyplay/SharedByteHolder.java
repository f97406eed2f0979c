/*
 * Process-wide holder of two public byte buffers that start null. getInstance creates the single
 * instance under a lock, and callers read and write the buffers directly.
 */
package com.hpplay.happyplay;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SharedByteHolder {
    private static SharedByteHolder instance = null;
    private static final Lock lock = new ReentrantLock();
    public byte[] firstBuffer = null;
    public byte[] secondBuffer = null;

    public static SharedByteHolder getInstance() {
        lock.lock();
        if (instance == null) instance = new SharedByteHolder();
        lock.unlock();
        return instance;
    }
}
