package com.dallator.pdfreactor.webservice.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A registry that provides locks for individual objects.
 * 
 * This is used for asset packages.
 */
public class LockRegistry {
    
    /**
     * A registered object maps to its own reentrant lock. The mutex serializes access to the map
     * and the enabled flag.
     */
    private final Map<Object, ReentrantLock> locks = new ConcurrentHashMap<>();
    
    private final ReentrantLock mutex = new ReentrantLock();
    
    private volatile boolean enabled = true;
    private volatile boolean active = false;
    
    /**
     * Registers an object and creates a lock entry.
     * 
     * @param object the object to register
     */
    public void register(Object object) {
        // Enabled is checked before and again under the mutex, so nothing is registered after
        // freezeAll has disabled the registry.
        if (enabled) {
            mutex.lock();
            try {
                if (enabled) {
                    ReentrantLock lock = new ReentrantLock();
                    active = true;
                    locks.put(object, lock);
                }
            } finally {
                mutex.unlock();
            }
        }
    }
    
    /**
     * Removes an individual object from the registry.
     * @param object the object to remove
     */
    public void unregister(Object object) {
        if (enabled) {
            mutex.lock();
            try {
                if (enabled) {
                    ReentrantLock lock = locks.get(object);
                    if (lock != null) {
                        // Waits for any holder of the object's lock, so removal never happens
                        // during a locked operation.
                        lock.lock();
                        try {
                            locks.remove(object);
                        } finally {
                            lock.unlock();
                        }
                    }
                }
            } finally {
                mutex.unlock();
            }
        }
    }
    
    /**
     * Locks a single object.
     * 
     * @param object the object to lock
     * @return {@code true} if the object is registered and was locked
     */
    public boolean lock(Object object) {
        if (enabled) {
            mutex.lock();
            try {
                if (enabled) {
                    ReentrantLock lock = locks.get(object);
                    if (lock != null) {
                        // Blocks while holding the mutex, so registry calls for other objects wait
                        // too.
                        lock.lock();
                        return true;
                    }
                }
            } finally {
                mutex.unlock();
            }
        }
        
        return false;
    }
    
    /**
     * Unlocks a single object.
     * 
     * @param object the object to unlock
     */
    public void unlock(Object object) {
        if (enabled) {
            mutex.lock();
            try {
                if (enabled) {
                    ReentrantLock lock = locks.get(object);
                    if (lock != null) {
                        try {
                            // Unlocking without holding the lock is tolerated so that unmatched
                            // calls do nothing.
                            lock.unlock();
                        } catch (IllegalMonitorStateException e) {
                            // The current thread does not hold the lock, so the request is ignored.
                        }
                    }
                }
            } finally {
                mutex.unlock();
            }
        }
    }
    
    /**
     * Disables the registry (if it was used) and locks all individual objects.
     */
    public void freezeAll() {
        mutex.lock();
        try {
            // Disables the registry only if something was ever registered. The per-object locks
            // are then taken by the calling thread.
            if (active) enabled = false;
    
            for (ReentrantLock lock : locks.values())
                lock.lock();
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Unlocks and removes all lock objects.
     */
    public void clearAll() {
        mutex.lock();
        try {
            Collection<ReentrantLock> oldLocks = new ArrayList<>(locks.values());
            
            locks.clear();
            
            for (ReentrantLock lock : oldLocks)
                try {
                    // Only locks held by the current thread are released, such as those taken by
                    // freezeAll; any others throw, and that exception is swallowed.
                    lock.unlock();
                } catch (IllegalMonitorStateException e) {
                }
        } finally {
            mutex.unlock();
        }
    }
        
}
