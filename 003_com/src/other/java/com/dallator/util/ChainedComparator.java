package com.dallator.util;

import java.util.Collection;
import java.util.Comparator;

/**
 * A comparator that iterates (chains) several comparators by subsequently
 * comparing values.
 */
public class ChainedComparator implements Comparator {
//  ***************************************************************************
//  Instance variables.
//  ***************************************************************************

  /** Chained comparators. */
  private final Comparator[] comparators;



//  ***************************************************************************
//  Constructors.
//  ***************************************************************************

  /**
   * Creates a new chained comparator that iterates over two comparators.
   * @param comparator1 first chained comparator.
   * @param comparator2 second chained comparator.
   */
  public ChainedComparator(final Comparator comparator1,
                           final Comparator comparator2) {
    comparators = new Comparator[2];
    
    comparators[0] = comparator1;
    comparators[1] = comparator2;
  }  
  
  /**
   * Creates a new chained comparator that iterates over three comparators.
   * @param comparator1 first chained comparator.
   * @param comparator2 second chained comparator.
   * @param comparator3 third chained comparator.
   */
  public ChainedComparator(final Comparator comparator1,
                           final Comparator comparator2,
                           final Comparator comparator3) {
    comparators = new Comparator[3];
    
    comparators[0] = comparator1;
    comparators[1] = comparator2;
    comparators[2] = comparator3;
  }
  
  /**
   * Creates a new chained comparator that iterates over the specified
   * comparators.
   * @param comparators the comparators.
   */
  public ChainedComparator(final Comparator[] comparators) {
    // Copied so that later changes to the caller's array do not alter this chain.
    this.comparators = (Comparator[]) comparators.clone();
  }
  
  /**
   * Creates a new chained comparator that iterates over the specified
   * comparators.
   * @param comparators the comparators.
   */
  public ChainedComparator(final Collection comparators) {
    // Every element must be a Comparator, otherwise toArray throws ArrayStoreException.
    this.comparators = (Comparator[]) comparators.toArray(new Comparator[0]);
  }


//  ***************************************************************************
//  Implementation of Comparator interface.
//  ***************************************************************************

  /**
   * Compares its two arguments for order.
   * @param object1 the first object to be compared.
   * @param object2 the second object to be compared.
   * @return a negative integer, zero, or a positive integer as the first
   * argument is less than, equal to, or greater than the second.
   */
  public int compare(final Object object1,
                     final Object object2) {
    int comparisonResult;
    
    // With an empty chain last is -1, and the final call throws ArrayIndexOutOfBoundsException.
    int last = comparators.length - 1;
    
    // The first non-zero result decides. The last comparator's result is returned as it is,
    // including 0.
    for(int i = 0; i < last; i++) {
      comparisonResult = comparators[i].compare(object1, object2);

      if(comparisonResult != 0) {
        return comparisonResult;
      }
    }
    
    return comparators[last].compare(object1, object2);
  }

  
  /**
   * Compares the specified object with this <code>Comparator</code> for
   * equality.
   * @param obj the object to be compared for equality with this
   * <code>Comparator</code>.
   * @return <code>true</code> if the specified object is also a chained
   * comparator with equal comparators.
   */
  public boolean equals(final Object obj) {
    return obj == this || obj instanceof ChainedComparator
                          && ViewRoot.areArraysEqual(((ChainedComparator) obj).comparators, comparators);
  }
}
