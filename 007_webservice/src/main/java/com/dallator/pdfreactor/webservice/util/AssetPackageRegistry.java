package com.dallator.pdfreactor.webservice.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps one lock per registered key. The mutex guards every map change and the enabled flag.
 */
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
		// The unlocked check of the volatile flag skips the mutex once frozen. It is checked again
		// under the mutex because freeze may run in between.
		if (enabled) {
			mutex.lock();
			try {
				if (enabled) {
					ReentrantLock lock = new ReentrantLock();
					used = true;
					locks.put(key, lock);
				}
			} finally {
				mutex.unlock();
			}
		}
	}

	public void remove(Object key) {
		if (enabled) {
			mutex.lock();
			try {
				if (enabled) {
					ReentrantLock lock = locks.get(key);
					if (lock != null) {
						// Holding the mutex, this waits until no other thread holds the key's
						// lock, so an entry is never removed from under a holder.
						lock.lock();
						try {
							locks.remove(key);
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
	 * On true the caller holds the key's lock and must call release. Returns false for an unknown
	 * key or once disabled.
	 */
	public boolean acquire(Object key) {
		if (enabled) {
			mutex.lock();
			try {
				if (enabled) {
					ReentrantLock lock = locks.get(key);
					if (lock != null) {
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

	public void release(Object key) {
		if (enabled) {
			mutex.lock();
			try {
				if (enabled) {
					ReentrantLock lock = locks.get(key);
					if (lock != null) {
						try {
							// Unlocking a lock this thread does not hold throws, so such a release
							// does nothing.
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
		mutex.lock();
		try {
			// Before the first register, freeze leaves registration enabled and locks nothing new
			// afterwards.
			if (used) {
				enabled = false;
			}
			for (ReentrantLock lock : locks.values()) {
				lock.lock();
			}
		} finally {
			mutex.unlock();				
		}
	}

	public void releaseAll() {
		mutex.lock();
		try {
			// Values are copied before clear. Each unlock drops one hold, and only for locks held
			// by the calling thread.
			Collection<ReentrantLock> unlocks = new ArrayList<ReentrantLock>(locks.values());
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
