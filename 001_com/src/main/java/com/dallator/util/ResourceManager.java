package com.dallator.util;

/**
 * This class implements a simple reentrant lock. A ResourceManager either uses its 'this' object as
 * synchronization monitor, or (optionally) a specified object, so several managers can share
 * one monitor.
 */
public class ResourceManager {
	
	// synchronizing objects
	private Object lockObject;
	
	// synchronizing counters;
	private int lockCount = 0;
	
	/**
	 * The thread that holds the lock, or null while lockCount is 0.
	 */
	private Thread owner = null;

	/**
	 * Default constructor for ResourceManager. The manager uses itself as lock object.
	 */
	public ResourceManager() {
		super();
		this.lockObject = this;
	}
	
	public ResourceManager(Object lockObject) {
	    super();
	    // A null lock object falls back to this manager.
	    this.lockObject = (lockObject!=null?lockObject:this);
	}
	
	/**
	 * Returns a boolean value if the resource is locked or not.
	 *  
	 * @return a boolean value if the resource is locked or not
	 */
	public boolean isLocked() {
		return lockCount > 0;
	}
	
	
	/**
	 * Returns a boolean value if the next call to <code>unlock()</code> will free the resource for
	 * the usage of other threads.
	 * 
	 * @return a boolean value if next unlock() call will unlock the resource.
	 */
	public boolean nextUnlockFreesResource() {
		return lockCount == 1;
	}


	/**
	 * This method locks the resource for the usage of the calling thread. If the resource is
	 * currently locked by another thread, the running thread has to wait until this thread unlocks
	 * the resource.
	 *
	 * Note: this method can block the current thread. For a method that does not block the current
	 * thread, use <code>requestLock()</code>
	 */
	public void lock() {
		synchronized (lockObject) {
			// Loops because wait() can return without a notify, and another thread may take the
			// lock first.
			while (!requestLock()) {
				try {
					lockObject.wait();
				}
				catch (InterruptedException exception)
				{}
			}
		}
	}
	
	
	/**
	 * This method tries to lock the resource. If the resource is currently locked by another thread,
	 * this method returns immediately.
	 * 
	 * @return true if the lock was obtained, false otherwise
	 */
	public boolean requestLock() {
		synchronized (lockObject) {
			// Reentrant: the owning thread may lock again, and each lock needs its own unlock().
			if (!isLocked() || Thread.currentThread() == owner) {
				lockCount++;
				if (owner == null)
					owner = Thread.currentThread();
				return true;
			} else
				return false;
		}
	}


	/**
	 * This method releases the lock of a resource so other threads can use it.
	 */
	public void unlock() {
		synchronized (lockObject) {
			// Unlocking an unlocked resource is ignored. The owning thread is not checked, so any
			// thread can release the lock.
			if (isLocked()) {
				lockCount--;
				if (lockCount <= 0) {
					owner = null;
					// Wakes all waiting threads, since several managers may share the monitor; each
					// woken thread tries to take the lock again through requestLock().
					lockObject.notifyAll();
				}
			}
		}
	}
	
	
	/**
	 * This method releases the lock of a resource including all nested locks, so other threads can use it.
	 */
	public void forceUnlock() {
		synchronized (lockObject) {
			if (isLocked()) {
				lockCount = 0;
		        owner = null;
				lockObject.notifyAll();
			}
		}
	}
}
