package com.dallator.util.bidi;

/**
 * Reorders the items of a line from logical into visual order by their bidi levels.
 */
public interface BidiReorderer {

  /**
   * Reorders the given items in place; levels holds one embedding level per item.
   */
  void reorder(Object[] items, byte[] levels);
}
