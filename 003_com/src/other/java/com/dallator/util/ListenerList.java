/*
 * Holds listeners in an array and calls them with copy-on-write protection. forEach and its
 * parameterised variants loop over the live array directly. Any add, remove or clear made while
 * such a loop runs first copies the array, so running loops keep their snapshot. iterating counts
 * nested loops, and sharedIterations counts loops reading the live array, with -1 meaning the
 * array was already copied. Both reset when the outermost loop ends, and each loop calls every
 * listener even if some throw, then rethrows.
 */
package com.dallator.util;

import java.lang.reflect.Array;

public class ListenerList<L> {

  /**
   * Callback used by forEach.
   */
  public static interface ElementAction<L> {
    void accept(L element);
  }

  /**
   * Callback used by forEachWith, which receives one extra argument on each call.
   */
  public static interface Notifier<L, P> {
    void accept(L element, P param);

  }

  /**
   * Callback used by forEachWithTwo, which receives two extra arguments on each call.
   */
  public static interface ElementWithTwoParamsAction<L, P1, P2> {
    void accept(L element, P1 param1, P2 param2);

  }

  /**
   * Null while the list is empty; only the first size slots hold listeners.
   */
  private Object[] elements;
  private int size;
  /**
   * Nesting depth of the forEach-style loops currently running.
   */
  private int iterating;
  /**
   * Number of running loops that read elements directly; -1 after ensureOwnCopy replaced the array
   * during a loop.
   */
  private int sharedIterations;

  public ListenerList() {
    // Nothing, see declaration part
  }

  public void add(L l) {
    // Null is ignored and duplicates are not checked, so a listener added twice is called twice.
    if (l != null) {
      ensureOwnCopy();
      if (this.elements == null) {
        this.elements = new Object[4];
      }
      else if (this.size == this.elements.length) {
        // Capacity grows by about half each time, for example from 4 slots to 7, then 11.
        Object[] newElements = new Object[this.size * 3 / 2 + 1];
        System.arraycopy(this.elements, 0, newElements, 0, this.size);
        this.elements = newElements;
      }
      this.elements[this.size++] = l;
    }
  }

  public L get(int pos) {
    if (pos >= 0 && pos < this.size) {
      @SuppressWarnings("unchecked") L l = (L)this.elements[pos];
      return l;
    }
    return null;
  }

  public boolean remove(L l) {
    // Matching is by identity, and only the first occurrence is removed.
    int pos = indexOf(l);
    if (pos != NOT_FOUND) {
      ensureOwnCopy();

      if (this.size == 1) { // Last one...
        this.size = 0;
        this.elements = null;
      }
      else {
        // Shrinks when fewer than an eighth of the slots are in use. With 64 slots and 7 entries,
        // the remaining 6 move into a new array of 8.
        int threshold = this.elements.length >> 3;
        if (this.size < threshold) {
          Object[] newElements = new Object[threshold];
          if (pos > 0) {
            System.arraycopy(this.elements, 0, newElements, 0, pos);
          }
          if (pos < this.size-1) {
            System.arraycopy(this.elements, pos+1, newElements, pos, this.size - pos - 1);
          }
          this.size--;
          this.elements = newElements;
        }
        else {
          if (pos != this.size-1) {
            System.arraycopy(this.elements, pos+1, this.elements, pos, this.size - pos - 1);
          }
          this.size--;
          // Clearing the vacated slot drops the reference to the removed listener.
          this.elements[this.size] = null;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Compares with ==, not equals.
   */
  private int indexOf(L l) {
    if (l != null) {
      for (int i = 0; i < this.size; i++) {
        if (this.elements[i] == l) {
          return i;
        }
      }
    }
    return NOT_FOUND;
  }

  public int size() {
    return this.size;
  }

  public boolean isEmpty() {
    return this.size == 0;
  }

  public boolean isNotEmpty() {
    return this.size > 0;
  }

  public void clear() {
    ensureOwnCopy();
    this.elements = null;
    this.size = 0;
  }

  public Object[] toArray() {
    // Returns null instead of an empty array when there are no listeners.
    if (this.size > 0) {
      Object[] ret = new Object[this.size];
      System.arraycopy((Object[])this.elements, 0, ret, 0, this.size);
      return ret;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public Object[] toArray(Object[] a) {
    if (this.size > 0) {
      Object[] dest = a;

      if (this.size > dest.length) {
        dest = (Object[])Array.newInstance(dest.getClass().getComponentType(), this.size);
      }
      else if (dest.length > this.size) {
        // A larger array gets null after the last listener. An empty list returns null instead of
        // a.
        dest[this.size] = null;
      }
      System.arraycopy((Object[])this.elements, 0, dest, 0, this.size);
      return dest;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public final void forEach(ElementAction<L> action) {
    Object[] liss = null;
    Object lis;
    RuntimeException thrown = null;
    int count;

    if (this.size > 0 && action != null) {
      this.iterating++;
      try {
        // The count is taken at the start, so listeners added during the loop are not called in
        // it.
        count = this.size;
        // If an enclosing loop has already caused a copy, this loop takes its own snapshot instead
        // of sharing the array.
        if (this.sharedIterations != -1) {
          this.sharedIterations++;
          liss = this.elements;
        }
        else {
          liss = new Object[count];
          System.arraycopy((Object[])this.elements, 0, liss, 0, count);
        }
        for (int i = 0; i < count; i++) {
          lis = liss[i];
          try {
            action.accept((L)lis);
          }
          catch (RuntimeException e) {
            // Failures are collected so that every listener still runs, and the combined exception
            // is thrown afterwards.
            thrown = ViewRoot.attachSuppressed(e, thrown);
          }
        }
        if (thrown != null) {
          throw thrown;
        }
      }
      finally {
        // If the array was copied during or before this loop, the marker stays -1 and is not
        // decremented.
        if (this.sharedIterations != -1) {
          this.sharedIterations--;
        }
        // When the outermost loop ends, sharing resets, since no loop holds an old array any more.
        if (--this.iterating == 0) {
          this.sharedIterations = 0;
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  public final <P> void forEachWith(P param, Notifier<L, P> notifier) {
    Object[] liss = null;
    Object lis;
    RuntimeException thrown = null;
    int count;

    if (this.size > 0 && notifier != null) {
      this.iterating++;
      try {
        count = this.size;
        if (this.sharedIterations != -1) {
          this.sharedIterations++;
          liss = this.elements;
        }
        else {
          liss = new Object[count];
          System.arraycopy((Object[])this.elements, 0, liss, 0, count);
        }
        for (int i = 0; i < count; i++) {
          lis = liss[i];
          try {
            notifier.accept((L)lis, param);
          }
          catch (RuntimeException e) {
            if (thrown != null) {
              // The previous failure is suppressed into the newest one. The exception thrown is
              // therefore the last failure, with the earlier ones chained inside it.
              e.addSuppressed(thrown);
            }
            thrown = e;
          }
        }
        if (thrown != null) {
          throw thrown;
        }
      }
      finally {
        if (this.sharedIterations != -1) {
          this.sharedIterations--;
        }
        if (--this.iterating == 0) {
          this.sharedIterations = 0;
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  public final <P1, P2> void forEachWithTwo(P1 param1, P2 param2, ElementWithTwoParamsAction<L, P1, P2> action) {
    Object[] liss = null;
    Object lis;
    RuntimeException thrown = null;
    int count;

    if (this.size > 0 && action != null) {
      this.iterating++;
      try {
        count = this.size;
        if (this.sharedIterations != -1) {
          this.sharedIterations++;
          liss = this.elements;
        }
        else {
          liss = new Object[count];
          System.arraycopy((Object[])this.elements, 0, liss, 0, count);
        }
        for (int i = 0; i < count; i++) {
          lis = liss[i];
          try {
            action.accept((L)lis, param1, param2);
          }
          catch (RuntimeException e) {
            if (thrown != null) {
              // Same collection rule as in forEachWith.
              e.addSuppressed(thrown);
            }
            thrown = e;
          }
        }
        if (thrown != null) {
          throw thrown;
        }
      }
      finally {
        if (this.sharedIterations != -1) {
          this.sharedIterations--;
        }
        if (--this.iterating == 0) {
          this.sharedIterations = 0;
        }
      }
    }
  }

  private final void ensureOwnCopy() {
    // Copies only while a loop shares the live array. The copy keeps the same capacity, and the -1
    // marker makes later nested loops take their own snapshot.
    if (this.sharedIterations > 0) {
      Object[] newElements = new Object[this.elements.length];
      System.arraycopy(this.elements, 0, newElements, 0, this.size);
      this.elements = newElements;
      this.sharedIterations = -1;
    }
  }

  private static final int ZERO = 0;

  /**
   * Returned by indexOf when the listener is absent, including for null.
   */
  private static final int NOT_FOUND = -1;

}
