/*
 * Stand-in for the maker's com.calvatro.project module, which this code imports but does not hold:
 * a lock per key.
 */
package com.calvatro.project.component.lock;

public interface IProjectLock {

    /**
     * Returns false when another thread holds the key.
     */
    boolean tryLock(String key);

    void unlock(String key);
}
