package com.dallator.xml.core.view.css.grid;

import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * The names of a grid line.
 */
final class LineNames {

  /**
   * Shared instance with a zero-length array; isEmpty() is true and toString() gives "[]".
   */
  public static final LineNames EMPTY = new LineNames(StringUtils.EMPTY_STRING_ARRAY);

  private final String[] names;

  /**
   * <p>Constructor for LineNames.</p>
   *
   * @param names an array of {@link java.lang.String} objects, must not be {@code null}.
   */
  LineNames(String[] names) {
    // The array is stored as passed in, and equality and hashing read its current contents, so
    // callers must not change it afterwards.
    this.names = Objects.requireNonNull(names);
  }

  /**
   * Checks a name for a line in a grid (section). Valid values for a name are
   * any non-empty names except for:
   *
   * <ul>
   * <li> The reserved value <code>span</code>.
   * <li> The keywords <code>auto</code>, <code>initial</code>, <code>inherit</code> and <code>default</code>.
   * </ul>
   *
   * <p>Names are not checked against the CSS identifier syntax.
   *
   * @param name the given name of the line, may be {@code null}
   * @return {@code true} if it is a valid line name
   */
  public static boolean isValidLineName(String name) {
    // The keyword checks ignore case, so "SPAN" or "Auto" are rejected too; an empty string or
    // null is never a valid name.
    return name != null && !name.isEmpty() && !name.equalsIgnoreCase("span") // no span
      && !name.equalsIgnoreCase("auto") && !name.equalsIgnoreCase("initial")
      && !name.equalsIgnoreCase("inherit") && !name.equalsIgnoreCase("default"); // no (pseudo) CSS keywords
  }

  /**
   * The count of names for a given line.
   *
   * @return the count of names for a given line, zero or greater.
   */
  public int getCount() {
    return names.length;
  }

  /**
   * The name for a line at the given index.
   *
   * @param i the index in the list of names for a given line, must be between zero and {@link #getCount()} - 1.
   * @return the name of the line at the given index.
   */
  public String getName(int i) {
    return names[i];
  }

  /**
   * Returns whether it has no names for the line.
   *
   * @return {@code true}, if this line has no names.
   * @see #getCount()
   */
  public boolean isEmpty() {
    return getCount() == 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof LineNames) {
      // Equality depends on order, so the same names in a different order give unequal LineNames,
      // matching Arrays.hashCode.
      return SystemUtils.areArraysEqual(((LineNames) obj).names, names);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(names);
  }

  /**
   * Gives the same value as hashCode() of a LineNames built on the same array, so callers can look
   * up an instance before creating it.
   */
  public static int hashOf(String[] names) {
    return Arrays.hashCode(names);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("[");
    int count = getCount();
    for (int i = 0; i < count; i++) {
      builder.append(getName(i));
      if (i < count - 1) {
        builder.append(" ");
      }
    }
    builder.append("]");
    return builder.toString();
  }
}
