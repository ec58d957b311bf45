package com.dallator.util;

import java.util.Arrays;

/**
 * Tests single UTF-16 chars, so a supplementary character reaches a matcher as two separate
 * surrogate halves.
 */
public interface CharMatcher {
//  ***************************************************************************
//  Public constants.
//  ***************************************************************************

  /** None char matcher. */
  public static final CharMatcher NONE = new NoneCharMatcher();



//  ***************************************************************************
//  Public methods.
//  ***************************************************************************

  /**
   * Determines if the specified character matches.
   * @param c the character.
   * @return <code>true</code> if the character matches; <code>false</code>
   * otherwise.
   */
  public abstract boolean matches(char c);



//  ***************************************************************************
//  Nested classes.
//  ***************************************************************************

  /**
   * Matcher that matches no character.
   */
  public final static class NoneCharMatcher implements CharMatcher {
    /**
     * Returns false for every char, so NONE can be passed where any matcher is required and
     * nothing is selected.
     */
    public boolean matches(char c) {
      return false;
    }
  }

  /**
   * Character range character matcher.
   */
  public static class CharSet implements CharMatcher, CharSequence, Comparable {
    /** Matched characters. */
    private volatile char[] chars;

    /** Minimum character value. */
    private final char min;

    /** Maximum character value. */
    private final char max;

    /** If the set of characters is contiguous. */
    private final boolean contiguous;
    
    /** Cached hashcode. */
    private int hash;

    /**
     * Creates a new character set matcher for the specified characters.
     * @param chars the characters.
     * @throws IllegalArgumentException if <em>chars</em> is <code>null</code>
     * or empty.
     */
    public CharSet(char[] chars) {
      if(chars == null) {
        throw new IllegalArgumentException("null array is not supported");
      }
      
      if(chars.length == 0) {
        throw new IllegalArgumentException("empty array is not supported");
      }
      
      // The rest of the class relies on chars being sorted and free of duplicates: min is the
      // first element, max the last, and matches() can binary-search. The caller's array is not
      // reordered.
      this.chars = distinctSorted(chars);
      
      // Starts min at the highest char and max at the lowest so that the first element replaces
      // both.
      char min = (char) -1;
      char max = (char) 0;
      boolean contiguous = true;
      int length = this.chars.length;
      
      char last = this.chars[0];
      
      for(int i = 0; i < length; i++) {
        char c = this.chars[i];
        
        if(c < min) {
          min = c;
        }
        
        if(c > max) {
          max = c;
        }
        
        // Neighbours in a sorted distinct array differ by at least 1, so any gap above 1 breaks
        // contiguity. For example {a,b,c} is contiguous and {a,c} is not. The first pass compares
        // chars[0] with itself and gives 0.
        if(Math.abs(c - last) > 1) {
          contiguous = false;
        }
        
        last = c;
      }
      
      this.min        = min;
      this.max        = max;
      this.contiguous = contiguous;
    }
    
    /**
     * Creates a new character range character matcher.
     * @param min the minimum character value.
     * @param max the maximum character value.
     * @throws IllegalArgumentException if <em>min</em> is greater than
     * <em>max</em>.
     */
    public CharSet(char min, char max) {
      if(min > max) {
        throw new IllegalArgumentException("Minimum is greater than maximum");
      }
      
      // This constructor leaves chars null. It is filled lazily by populate() only when getChars
      // or subSequence needs it.
      this.min        = min;
      this.max        = max;
      this.contiguous = true;
    }
    
    /**
     * Creates a new character range character matcher for only the specified
     * character.
     * @param chr the character.
     */
    public CharSet(char chr) {
      this(chr, chr);
    }

    /* (non-Javadoc)
     * @see com.dallator.util.CharMatcher#matches(char)
     */
    public boolean matches(char c) {
      if(c < min || c > max) {
        return false;
      }
      
      if(contiguous) {
        return true;
      }
      
      // Non-contiguous sets come only from the array constructor, so chars is set here. The
      // endpoints are matched directly, which leaves only indices 1 to length-2 to search.
      if(c == min || c == max) {
        return true;
      }
        
      int begin = 1;
      int end   = chars.length - 2;
      
      while(begin <= end) {
        // At most 65536 distinct chars exist, so begin + end cannot overflow int.
        int middle = (begin + end) / 2;
        
        char chr = chars[middle];
        
        if(c < chr) {
          end = middle - 1;
        } else if(c > chr) {
          begin = middle + 1;
        } else {
          return true;
        }
      }
      
      return false;
    }
    
    /**
     * Gets the minimum character value.
     * @return the minimum character value.
     */
    public char getMinimum() {
      return min;
    }
    
    /**
     * Gets the maximum character value.
     * @return the maximum character value.
     */
    public char getMaximum() {
      return max;
    }

    /**
     * Gets the characters of this charset.
     * @return the characters of this charset.
     */
    public char[] getChars() {
      populate();
      
      return chars.clone();
    }
    
    
    /* (non-Javadoc)
     * @see java.lang.CharSequence#length()
     */
    public int length() {
      if(contiguous) {
        // Contiguous sets derive their length from the bounds without building chars. For example
        // 'a' to 'z' gives 26.
        return max - min + 1;
      } else {
        return chars.length;
      }
    }

    /* (non-Javadoc)
     * @see java.lang.CharSequence#charAt(int)
     */
    public char charAt(int i) {
      if(contiguous) {
        return (char) (min + i);
      } else {
        return chars[i];
      }
    }

    /* (non-Javadoc)
     * @see java.lang.CharSequence#subSequence(int, int)
     */
    public CharSequence subSequence(int start, int end) {
      populate();
      
      return new String(chars, start, end - start);
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
      // Orders by minimum only, so two different sets with the same minimum compare as 0.
      // Subtracting the chars as ints stays within plus or minus 65535 and cannot overflow.
      return min - ((CharSet) o).min;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
      if(o instanceof CharSet) {
        CharSet other = (CharSet) o;
        
        if(other.contiguous && contiguous) {
          return other.min == min && other.max == max;
        } else {
          return SystemUtils.areEqual(other.chars, chars);
        }
      }
      
      return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
      // A hash of 0 means not yet computed, so a set whose real hash is 0 is recomputed on every
      // call.
      if(hash == 0) {
        synchronized(this) {
          if(hash == 0) {
            if(contiguous) {
              // Contiguous sets hash from their bounds alone. A range-built set and an array-built
              // set with the same bounds therefore hash alike, as equals treats them.
              hash = ((min * 65537 + max) * 65537 + (max - min) * 16777259);
            } else {
              // This local shadows the field, so the field is written once, after the loop has
              // finished.
              int hash     = 0;
              int length   = chars.length;
              
              for(int i = 0; i < length; i++) {
                hash = hash * 31 + chars[i];
              }
              
              this.hash = hash;
            }
          }
        }
      }
      
      return hash;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
      StringBuffer buffer = new StringBuffer();
    
      buffer.append(SystemUtils.getClassSimpleName(this.getClass()));
      buffer.append("[minimum=");
      buffer.append(min);
      buffer.append("(0x");
      buffer.append(Integer.toHexString(min));
      buffer.append("),maximum=");
      buffer.append(max);
      buffer.append("(0x");
      buffer.append(Integer.toHexString(max));
      buffer.append(")]");
      
      return buffer.toString();
    }
    
    /**
     * Re-checked under the lock so only one thread builds the array. The result is min, min+1, up
     * to max.
     */
    private void populate() {
      if(chars != null) {
        return;
      }
      
      synchronized(this) {
        if(chars != null) {
          return;
        }
        
        int length = max - min + 1;
        
        char[] array = new char[length];
        
        for(int i = 0; i < length; i++) {
          array[i] = (char) (min + i);
        }
        
        chars = array;
      }
    }
    
    /**
     * Requires at least one element, which the constructor guarantees. For example {c,a,c,b} sorts
     * to {a,b,c,c}, counts 1 duplicate and returns {a,b,c}.
     */
    private char[] distinctSorted(char[] array) {
      array = array.clone();
      
      Arrays.sort(array);
      
      int length = array.length;
      int count = 0;
      
      char item = array[0];
      
      for(int i = 1; i < length; i++) {
        char next = array[i];
        
        if(next == item) {
          count++;
        }
        
        item = next;
      }
      
      // Without duplicates the sorted copy is returned as it is.
      if(count == 0) {
        return array;
      }
      
      char[] distinct = new char[length - count];
      
      item = array[0];
      
      distinct[0] = item;

      int j = 1;
      
      for(int i = 1; i < length; i++) {
        char next = array[i];
        
        if(next != item) {
          distinct[j++] = next;
        }
        
        item = next;
      }
      
      return distinct;
    }
  }
}
