/*
 * Reentrant lock built from wait and notifyAll on a chosen lock object, which defaults to the
 * monitor itself. tryLock succeeds when the monitor is free or already owned by the calling
 * thread, and it counts each hold. lock waits on the lock object until tryLock succeeds. unlock
 * releases one hold and wakes the waiters when the count reaches zero, while unlockAll drops every
 * hold at once.
 */
package com.dallator.util;

public class ReentrantMonitor {
  private Object lock;
  private int holdCount = 0;
  private Thread owner = null;

  public ReentrantMonitor() {
    this.lock = this;
  }

  public ReentrantMonitor(Object lock) {
    this.lock = lock == null ? this : lock;
  }

  public boolean isLocked() {
    return holdCount > 0;
  }

  public boolean isHeldOnce() {
    return holdCount == 1;
  }

  public void lock() {
    synchronized (lock) {
      while (!tryLock()) {
        try {
          lock.wait();
        }
        catch (InterruptedException e) {
          // ignore
        }
      }
    }
  }

  public boolean tryLock() {
    synchronized (lock) {
      if (!isLocked() || Thread.currentThread() == owner) {
        ++holdCount;
        if (owner == null) {
          owner = Thread.currentThread();
        }
        return true;
      }
      else {
        return false;
      }
    }
  }

  public void unlock() {
    synchronized (lock) {
      if (isLocked()) {
        --holdCount;
        if (holdCount <= 0) {
          owner = null;
          // notifyAll wakes every waiter, since monitors sharing one lock object wait on it together.
          lock.notifyAll();
        }
      }
    }
  }

  public void unlockAll() {
    synchronized (lock) {
      if (isLocked()) {
        holdCount = 0;
        owner = null;
        lock.notifyAll();
      }
    }
  }
}
