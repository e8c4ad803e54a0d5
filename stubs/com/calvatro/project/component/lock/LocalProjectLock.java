/*
 * Stand-in for the maker's com.calvatro.project module: an IProjectLock inside this JVM, one
 * reentrant lock per key, so the thread that holds a key may take it again.
 */
package com.calvatro.project.component.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class LocalProjectLock implements IProjectLock {

    private Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    @Override
    public boolean tryLock(String key) {
        return locks.computeIfAbsent(key, k -> new ReentrantLock()).tryLock();
    }

    @Override
    public void unlock(String key) {
        ReentrantLock lock = locks.get(key);
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
