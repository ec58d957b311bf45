/*
 * Adds indexed reads to an insertion-ordered set through an array snapshot: locking copies the
 * elements in iteration order, and getSize and get read only that copy, so later changes stay
 * unseen until unlocking and relocking.
 */
package com.dallator.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class LinkedHashSetExt extends LinkedHashSet {
  private Object[] snapshot = null;

  public LinkedHashSetExt() {
    super();
  }

  /**
   * @param initialCapacity
   */
  public LinkedHashSetExt(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * @param initialCapacity
   * @param loadFactor
   */
  public LinkedHashSetExt(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  public void setLocked(boolean lock) {
    if (lock) {
      // Locking again keeps the old snapshot instead of refreshing it.
      if (this.snapshot == null) {
        Iterator i = this.iterator();
        this.snapshot = new Object[this.size()];
        int j = 0;
        while (i.hasNext()) {
          this.snapshot[j++] = i.next();
        }
      }
    }
    else {
      if (this.snapshot != null) {
        this.snapshot = null;
      }
    }
  }

  public boolean isLocked() {
    return (this.snapshot != null);
  }

  public int getSize() {
    if (this.snapshot != null) {
      return this.snapshot.length;
    }
    // An unlocked set reports zero here even when it holds elements.
    return 0;
  }

  public Object get(int index) {
    if (this.snapshot != null) {
      return this.snapshot[index];
    }
    return null;
  }

}
