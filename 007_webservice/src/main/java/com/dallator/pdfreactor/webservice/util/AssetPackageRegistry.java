/*
 * Keeps a map from keys to per-key ReentrantLocks so that one thread at a time can hold a key,
 * with a single mutex guarding map reads, map writes and the enabled flag. Waiting on a key's lock
 * always happens outside the mutex, so holders can still call release. register creates the lock,
 * acquire blocks on it, release unlocks it, and remove waits for it before dropping the entry.
 * freeze takes every registered lock and then, if any key was ever registered, disables the
 * registry, after which register, remove and release do nothing and acquire returns false.
 */
package com.dallator.pdfreactor.webservice.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class AssetPackageRegistry {

	private final Map<Object, ReentrantLock> locks;

	private final ReentrantLock mutex;

	private volatile boolean enabled;

	private volatile boolean used;

	public AssetPackageRegistry() {
		this.locks = new ConcurrentHashMap<Object, ReentrantLock>();
		this.mutex = new ReentrantLock();
		enabled = true;
		used = false;
	}

	public void register(Object key) {
		// The unlocked volatile read skips the mutex once disabled, and the second check under the
		// mutex catches a freeze that finishes in between.
		if (enabled) {
			mutex.lock();
			try {
				if (enabled) {
					ReentrantLock lock = new ReentrantLock();
					used = true;
					// Registering a key again replaces its lock, so a thread still waiting on the
					// old lock in acquire gets false.
					locks.put(key, lock);
				}
			} finally {
				mutex.unlock();
			}
		}
	}

	public void remove(Object key) {
		if (enabled) {
			ReentrantLock lock = null;
			mutex.lock();
			try {
				if (enabled) {
					lock = locks.get(key);
				}
			} finally {
				mutex.unlock();
			}
			if (lock != null) {
				// This waits, without the mutex, until no other thread holds the key's
				// lock, so an entry is never removed from under a holder.
				lock.lock();
				try {
					mutex.lock();
					try {
						if (enabled && locks.get(key) == lock) {
							locks.remove(key);
						}
					} finally {
						mutex.unlock();
					}
				} finally {
					lock.unlock();
				}
			}
		}
	}

	public boolean acquire(Object key) {
		if (enabled) {
			ReentrantLock lock = null;
			mutex.lock();
			try {
				if (enabled) {
					lock = locks.get(key);
				}
			} finally {
				mutex.unlock();
			}
			if (lock != null) {
				lock.lock();
				// This check runs after the possibly long wait; returning true only when the same
				// lock is still registered means the key was not removed or replaced meanwhile.
				if (enabled && locks.get(key) == lock) {
					return true;
				}
				lock.unlock();
			}
		}
		return false;
	}

	public void release(Object key) {
		if (enabled) {
			mutex.lock();
			try {
				if (enabled) {
					ReentrantLock lock = locks.get(key);
					if (lock != null) {
						try {
							// Only the holding thread can unlock, so a call from any other thread
							// throws and is ignored. With reentrant holds, each release undoes one
							// acquire.
							lock.unlock();
						} catch (IllegalMonitorStateException e) {
							// ignore
						}
					}
				}
			} finally {
				mutex.unlock();
			}
		}
	}

	/**
	 * Disables further registrations (once any key was registered) and locks
	 * all registered locks.
	 */
	public void freeze() {
		Collection<ReentrantLock> frozen;
		mutex.lock();
		try {
			frozen = new ArrayList<ReentrantLock>(locks.values());
		} finally {
			mutex.unlock();
		}
		// The locks are taken without the mutex, so holders can still release them.
		for (ReentrantLock lock : frozen) {
			lock.lock();
		}
		mutex.lock();
		try {
			// used is set only by register, so a registry that never had a key stays enabled after
			// freeze.
			if (used) {
				enabled = false;
			}
		} finally {
			mutex.unlock();				
		}
	}

	public void releaseAll() {
		mutex.lock();
		try {
			Collection<ReentrantLock> unlocks = new ArrayList<ReentrantLock>(locks.values());
			// The map is cleared before unlocking, so threads woken in acquire find no entry and
			// return false.
			locks.clear();
			for (ReentrantLock unlock : unlocks) {
				try {
					unlock.unlock();
				} catch (IllegalMonitorStateException e) {
					// ignore
				}
			}
		} finally {
			mutex.unlock();				
		}
	}

}
