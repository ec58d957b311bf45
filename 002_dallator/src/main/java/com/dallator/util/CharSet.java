/*
 * Tests membership of single characters. CharRangeSet holds either a plain min..max span or a
 * sorted, duplicate-free copy of a given array. It also keeps the bounds and a flag telling
 * whether the members have no gaps. contains checks the bounds, then the flag, then
 * binary-searches the array. For a span, materialize builds the array only when toCharArray or
 * subSequence needs it. EmptyCharSet accepts nothing and is shared through EMPTY.
 */
package com.dallator.util;

import java.util.Arrays;

public interface CharSet {

  public boolean contains(char c);

  public static class CharRangeSet implements CharSet, CharSequence, Comparable {
    /**
     * Sorted, duplicate-free members; null for a span built from min and max until materialize
     * fills it, and volatile so the filled array is seen by other threads.
     */
    private volatile char[] chars;
    
    private final char min;
    private final char max;
    /**
     * True when the members form one unbroken run from min to max, which lets contains, length and
     * charAt skip the array.
     */
    private final boolean contiguous;
    /**
     * Cached hashCode; 0 means not yet computed.
     */
    private int hashCache;

    public CharRangeSet(char[] chars) {
      if (chars == null) {
        throw new IllegalArgumentException("null array is not supported");
      }
      if (chars.length == 0) {
        throw new IllegalArgumentException("empty array is not supported");
      }
      // Works on a sorted unique copy, so the caller's array is neither kept nor changed.
      this.chars = sortedUnique(chars);
      
      char m = Character.MAX_VALUE;
      char M = Character.MIN_VALUE;
      boolean c = true;
      int n = this.chars.length;
      char p = this.chars[0];
      for (int i=0; i<n; i++) {
        char h = this.chars[i];
        if (h<m) {
          m = h;
        }
        if (h>M) {
          M = h;
        }
        // Any step above 1 between sorted neighbours is a gap: for a, b, d the step from b to d is
        // 2, so the set is not contiguous.
        if (Math.abs(h-p)>1) {
          c = false;
        }
        p = h;
      }
      this.min = m;
      this.max = M;
      this.contiguous = c;
    }

    public CharRangeSet(char min, char max) {
      if (min>max) {
        throw new IllegalArgumentException("Minimum is greater than maximum");
      }
      this.min = min;
      this.max = max;
      this.contiguous = true;
    }

    public CharRangeSet(char chars) {
      this(chars, chars);
    }

    public boolean contains(char c) {
      if (c<min || c>max) {
        return false;
      }
      if (this.contiguous) {
        return true;
      }
      else if (c==min || c==max) {
        return true;
      }
      else {
        // min and max sit at indices 0 and length-1 and were already handled above, so the search
        // covers only the inner elements.
        int n1 = 1;
        int n2 = this.chars.length-2;
        // binary search
        while (true) {
            if (n1 > n2) {
                return false;
            }
            int n3 = (n1 + n2)/2;
            char h3 = this.chars[n3];
            if (c < h3) {
                n2 = n3 - 1;
            } else if (c > h3) {
                n1 = n3 + 1;
            } else {
                return true;
            }
        }
      }
    }

    public char getMin() {
      return this.min;
    }

    public char getMax() {
      return this.max;
    }

    public char[] toCharArray() {
      materialize();
      return (char[])this.chars.clone();
    }

    public int length() {
      if (this.contiguous) {
        // For a span from a to e this gives 5.
        return this.max-this.min+1;
      }
      else {
        return this.chars.length;
      }
    }

    public char charAt(int d) { 
      if (this.contiguous) {
        // Position d in a span is min plus d, so charAt(2) on a span from a to e yields c.
        return (char)(this.min+d);
      }
      else {
        return this.chars[d];
      }
    }

    public CharSequence subSequence(int a, int b) {
      materialize();
      return new String(chars, a, b-a);
    }

    /**
     * Orders sets by minimum only; the maximum is not compared.
     */
    public int compareTo(Object o) {
      return this.min-((CharRangeSet)o).min;
    }

    public boolean equals(Object obj) {
      if (obj instanceof CharRangeSet) {
          CharRangeSet other = (CharRangeSet)obj;
          if(other.contiguous==this.contiguous) {
            return other.min==this.min && other.max==this.max;
          }
          else {
            return Utilities.charArraysEqual(other.chars, this.chars);
          }
      }
      else {
        return false;
      }
    }

    public int hashCode() {
      // Checked again under the lock so one thread computes the value; a computed result of 0 is
      // recomputed on later calls.
      if (this.hashCache==0) {
        synchronized (this) {
          if (this.hashCache==0) {
            if(this.contiguous) {
              hashCache = (this.min*65537+this.max)*65537+(this.max-this.min)*16777259;
            }
            else {
              int h = 0;
              int n = this.chars.length;
              for (int i=0; i<n; i++) {
                h = h*31+this.chars[i];
              }
              this.hashCache = h;
            }
          }
        }
      }
      return this.hashCache;
    }

    public String toString() {
      StringBuffer result = new StringBuffer();
      result.append(Utilities.getClassSimpleName(getClass()));
      result.append("[minimum=");
      result.append(this.min);
      result.append("(0x");
      result.append(Integer.toHexString(this.min));
      result.append("),maximum=");
      result.append(this.max);
      result.append("(0x");
      result.append(Integer.toHexString(this.max));
      result.append(")]");
      return result.toString();
    }

    private void materialize() {
      if (this.chars==null) {
        synchronized (this) {
          if (this.chars==null) {
            // Builds max-min+1 consecutive characters, for example a, b, c for a span from a to c.
            int n = this.max-this.min+1;
            char[] a = new char[n];
            for (int i=0; i<n; i++) {
              a[i] = (char)(this.min+i);
            }
            this.chars = a;
          }
        }
      }
    }

    private char[] sortedUnique(char[] chars) {
      char[] chars2 = (char[])chars.clone();
      Arrays.sort(chars2);
      int n = chars2.length;
      int i = 0;
      char p = chars2[0];
      // The first pass counts repeats in the sorted copy: c, a, c, b sorts to a, b, c, c, the
      // count is 1, and the second pass returns a, b, c.
      for (int k=1; k<n; k++) {
        char h = chars2[k];
        if (h==p) {
          i++;
        }
        p = h;
      }
      // Without repeats the sorted copy is returned as is.
      if (i==0) {
        return chars2;
      }
      else {
        char[] chars3 = new char[n-i];
        char q = chars2[0];
        chars3[0] = q;
        int i1 = 1;
        for (int k=1; k<n; k++) {
          char h = chars2[k];
          if (h!=q) {
            chars3[i1++] = h;
          }
          q = h;
        }
        return chars3;
      }
    }
  }

  public final static class EmptyCharSet implements CharSet {
    public EmptyCharSet() {
    }

    public boolean contains(char c) {
      return false;
    }

  }

  /**
   * One shared instance is enough, since EmptyCharSet has no state.
   */
  public static final CharSet EMPTY = new EmptyCharSet();

}
