package com.dallator.util.beans;

/**
 * Interface defining the table of names corresponding to a property's floating
 * point values and vice versa.
 */

public interface FloatNameTable
  extends Formatter {

  /**
   * Returns a name corresponding to value <code>value</code>.
   * @param value floating point number to return name for
   * @return Name the name corresponding to <code>value</code>, or <b>null</b> if
   *    there is no such name
   */
  String getName(float value);

  /**
   * Returns a value corresponding to name <code>name</code>.
   * @param name The name to return value for
   * @return The value
   */
  float getValue(String name);

  /**
   * Returns the number of names in the table.
   * @return The number of names
   */
  int size();

  /**
   * Returns the value code of the element at position <code>index</code>.
   * @param index The position index
   * @return The integer code of the name this name corresponds to
   */
  int getCode(int index);
}
