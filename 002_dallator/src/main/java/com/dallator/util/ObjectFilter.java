/*
 * Decides per object whether it passes, via accept.
 */
package com.dallator.util;

public interface ObjectFilter {
  public boolean accept(Object o);
}
