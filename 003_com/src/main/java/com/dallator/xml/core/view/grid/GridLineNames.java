package com.dallator.xml.core.view.grid;

import com.dallator.css.CssKeyword;
import com.dallator.util.ClassNames;
import com.dallator.util.TextUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * Encapsulates zero or more line names (e.g. "start-col") declared on a grid
 * boundary. Provides helpers to validate and compare names.
 */
final class GridLineNames  {
  /**
   * Shared instance for a boundary that has no names.
   */
  public static final GridLineNames EMPTY_LINE_NAMES = new GridLineNames(TextUtils.EMPTY_ARRAY);
  private final String[] names;

  /**
   * Constructs a new instance with the given line names.
   *
   * @param names the line names
   */
  GridLineNames(String[] names) {
    this.names = Objects.requireNonNull(names);
  }

  /**
   * Validates whether the given string is a valid CSS grid line name.
   *
   * @param name a candidate grid line name
   * @return true if it is a valid name; false otherwise
   */
  public static boolean isValidLineName(String name) {
    // Rejects null, the empty string and the keywords SPAN, AUTO, INITIAL, INHERIT and DEFAULT,
    // ignoring letter case.
    return name != null && name.length() > 0 &&
      !name.equalsIgnoreCase(CssKeyword.SPAN.toString()) &&
      !name.equalsIgnoreCase(CssKeyword.AUTO.toString()) &&
      !name.equalsIgnoreCase(CssKeyword.INITIAL.toString()) &&
      !name.equalsIgnoreCase(CssKeyword.INHERIT.toString()) &&
      !name.equalsIgnoreCase(CssKeyword.DEFAULT.toString());
  }

  public int getNameCount() {
    return names.length;
  }

  public String getName(int index) {
    // Throws ArrayIndexOutOfBoundsException outside 0 to getNameCount() - 1.
    return names[index];
  }

  /**
   * Returns true if there are no line names defined.
   *
   * @return {@code true} if no line names
   */
  public boolean isEmpty() {
    return getNameCount() == 0;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GridLineNames) {
      return ClassNames.equalArrays(((GridLineNames)o).names, names);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(names);
  }

  public static int computeHash(String[] names) {
    // Gives the same value as hashCode on an instance holding the same array.
    return Arrays.hashCode(names);
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("[");
    int count = getNameCount();
    for (int i = 0; i < count; i++) {
      result.append(getName(i));
      if (i < count - 1) {
        result.append(" ");
      }
    }
    result.append("]");
    return result.toString();
  }
}
