package com.dallator.util.beans;

/**
 * Interface defining a list of strings in random access.
 * In general, string tables are useful for user interfaces such as drop down lists.
 */

public interface IndexedStrings
  extends Formatter {

  /**
   * Returns the name of the item at position <code>index</code>.
   * @param index The position index
   * @return The name at this position
   */
  String get(int index);

  /**
   * Returns the position index of name.
   * @param name The name to look up
   * @return The position index of this name
   */
  int indexOf(String name);

  /**
   * Returns the number of items in the table.
   * @return The number of items
   */
  int size();

  /**
   * Returns the ordinal code of the item at position <code>index</code>.
   * @param index The position index
   * @return The ordinal code this name corresponds to
   */
  int getOrdinal(int index);
}
