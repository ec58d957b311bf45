/*
 * Holds the ordered old/new format pairs recorded for one change. Readers use size and get, while
 * adding and removing are package-private.
 */
package com.dallator.edf.changes;

import java.util.ArrayList;

public final class ChangeEntryList {

  private ArrayList<FormatPair> entries;

  ChangeEntryList() {
    entries = new ArrayList<>(4);
  }

  public int size() {
    return entries.size();
  }

  public FormatPair get(int index) {
    return entries.get(index);
  }

  /**
   * Rejecting null means every stored pair can be read without a null check.
   */
  void add(FormatPair entry) {
    if (entry == null) {
      throw new IllegalArgumentException("entry max not be null");
    }
    entries.add(entry);
  }

  void removeAt(int index) {
    entries.remove(index);
  }

  /**
   * Prints, for example, "ChangeEntryList[size=2, entries=[a, b]]", using each pair's own
   * toString.
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getClass().getSimpleName());
    builder.append("[size=");
    final int size = entries.size();
    builder.append(size);
    builder.append(", entries=[");
    for (int i = 0; i < size; i++) {
      builder.append(entries.get(i));
      if (i < size - 1) {
        builder.append(", ");
      }
    }
    builder.append("]]");
    return builder.toString();
  }
}
