package com.dallator.util;

/**
 * A reentrant non-fair lock implementation based on monitors only (no <code>java.util.concurrent.locks</code>
 * support).
 * <p/>
 * The constructor's <code>Object lock</code> argument is used as the monitor to synchronize on, and the
 * monitor's <code>wait(...)</code> and <code>notify(...)</code> are forwarded to it.
 */
public class ReentrantMonitor {

    /** The monitor used to <b>lock/synchronize</b> this method, 'wait' and 'notify' (when unlocked again). */
    private Object monitor;
    /** The (monitor) lock hold count. */
    private int holdCount = 0;
    /** The owning thread. */
    private Thread owner = null;

    /**
     * Create this non-fair lock based monitor.
     * This object itself is used as monitor.
     */
    public ReentrantMonitor() {
        this.monitor = this;
    }

    /**
     * Create this non-fair lock based monitor.
     *
     * @param monitor the monitor to use or <code>NULL</code> (this object is used as monitor)
     */
    public ReentrantMonitor(Object monitor) {
        this.monitor = monitor != null ? monitor : this;
    }

    /**
     * Indicate whether this lock is currently locked, or not.
     */
    public boolean isLocked() {
        return this.holdCount > 0;
    }

    /**
     * Indicate whether this is currently locked and only once, or not.
     */
    public boolean isHeldOnce() {
        return this.holdCount == 1;
    }

    /**
     * Wait for an free monitor and reentrant lock.
     */
    public void lock() {
        synchronized (this.monitor) {
            // Loop, because wait() can return without a notify or after another thread took the
            // lock first. Interrupts are swallowed, so lock() returns only once the lock is held.
            while (!this.tryLock()) {
                try {
                    this.monitor.wait();
                }
                catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Try to lock the reentrant monitor, if not locked, is locked by self.
     *
     * @return <code>TRUE/FALSE</code> if lock obtained/unobtained.
     */
    public boolean tryLock() {
        synchronized (this.monitor) {
            // Reentrant: the owning thread may lock again. Each call raises the hold count, and
            // unlock() must be called once for each.
            if (!this.isLocked() || Thread.currentThread() == this.owner) {
                this.holdCount++;
                // The owner is recorded only on first acquisition; re-entry leaves it unchanged.
                if (this.owner == null) {
                    this.owner = Thread.currentThread();
                }

                return true;
            }
            return false;
        }
    }

    /**
     * Release/unlock the lock and monitor.
     * If the monitor has been locked twice, it must be unlocked twice: only when the hold count drops to zero
     * the owner is cleared and the waiting threads are notified.
     *
     * This method does not check whether the current thread owns the lock.
     */
    public void unlock() {
        synchronized (this.monitor) {
            // Unlocking while unlocked does nothing, so the hold count never drops below zero.
            if (this.isLocked()) {
                this.holdCount--;
                if (this.holdCount <= 0) {
                    this.owner = null;
                    // Wakes all waiters, since several monitors may share the monitor object; each
                    // rechecks tryLock() in the loop inside lock().
                    this.monitor.notifyAll();
                }
            }
        }
    }

    /**
     * Force the monitor to become unlocked and notify all waiting threads.
     */
    public void unlockAll() {
        synchronized (this.monitor) {
            if (this.isLocked()) {
                this.holdCount = 0;
                this.owner = null;
                // All holds are dropped at once, so every waiter is woken to compete for the lock.
                this.monitor.notifyAll();
            }
        }
    }

}
