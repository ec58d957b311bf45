/*
 * Keeps one ReentrantLock per key so callers can serialize work on the same key. createLock
 * registers a key, acquireLock and releaseLock bracket work on it, and removeLock drops it.
 * disableAndLockAll and unlockAllAndClear are a pair run by one thread: the first takes every
 * registered lock, and the second clears the map and releases them. Calls for keys never
 * registered, or made after disabling, return without locking.
 */
package com.dallator.pdfreactor.webservice.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one ReentrantLock per key. registryLock serializes map lookups; a key's lock is waited for
 * only after registryLock is released. Once disabled, the per-key methods do nothing.
 */
public class KeyedLocks {

    private final Map<Object, ReentrantLock> locks = new ConcurrentHashMap<Object, ReentrantLock>();

    private final ReentrantLock registryLock = new ReentrantLock();

    private volatile boolean enabled = true;

    /**
     * Set by the first createLock and then stays true; disableAndLockAll turns off enabled only
     * when this is set.
     */
    private volatile boolean locksCreated = false;

    public void createLock(Object object) {
        if (enabled) {
            registryLock.lock();
            try {
                if (enabled) {
                    ReentrantLock lock = new ReentrantLock();
                    locksCreated = true;
                    // A second call for the same key replaces the registered lock with a fresh
                    // one.
                    locks.put(object, lock);
                }
            } finally {
                registryLock.unlock();
            }
        }
    }

    public void removeLock(Object object) {
        if (enabled) {
            ReentrantLock lock = null;
            registryLock.lock();
            try {
                if (enabled) {
                    lock = locks.get(object);
                }
            } finally {
                registryLock.unlock();
            }
            if (lock != null) {
                // Waits for any current holder to finish before removing, and remove(key, lock)
                // leaves the entry alone if a different lock was registered meanwhile.
                lock.lock();
                try {
                    locks.remove(object, lock);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    public boolean acquireLock(Object object) {
        if (enabled) {
            ReentrantLock lock = null;
            registryLock.lock();
            try {
                if (enabled) {
                    lock = locks.get(object);
                }
            } finally {
                registryLock.unlock();
            }
            if (lock != null) {
                lock.lock();
                // The mapping may have been removed or replaced while this thread waited; in that
                // case the lock is given back and false is returned. On true the caller holds the
                // lock and must call releaseLock.
                if (locks.get(object) == lock) {
                    return true;
                }
                lock.unlock();
            }
            return false;
        } else {
            return false;
        }
    }

    public void releaseLock(Object object) {
        if (enabled) {
            registryLock.lock();
            try {
                if (enabled) {
                    ReentrantLock lock = locks.get(object);
                    if (lock != null) {
                        try {
                            // Releasing a lock the thread does not hold is tolerated, so an extra
                            // releaseLock call changes nothing.
                            lock.unlock();
                        } catch (IllegalMonitorStateException ex) {
                            // the current thread does not hold this lock
                        }
                    }
                }
            } finally {
                registryLock.unlock();
            }
        }
    }

    public void disableAndLockAll() {
        registryLock.lock();
        try {
            if (locksCreated) {
                enabled = false;
            }
            // Each lock is taken while registryLock is held, so this waits for every current key
            // holder.
            for (ReentrantLock lock : locks.values()) {
                lock.lock();
            }
        } finally {
            registryLock.unlock();
        }
    }

    public void unlockAllAndClear() {
        registryLock.lock();
        try {
            // Copied first because clear would also empty the values view.
            Collection<ReentrantLock> lockCollection = new ArrayList<ReentrantLock>(locks.values());
            locks.clear();
            for (ReentrantLock lock : lockCollection) {
                try {
                    lock.unlock();
                } catch (IllegalMonitorStateException ex) {
                    // the current thread does not hold this lock
                }
            }
        } finally {
            registryLock.unlock();
        }
    }
}
