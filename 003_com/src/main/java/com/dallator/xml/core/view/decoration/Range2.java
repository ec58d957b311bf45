package com.dallator.xml.core.view.decoration;

/**
 * A run of characters found by the bidi split: start index, length (kept in end) and whether the
 * run is reordered.
 */
final class Range2 {

  final int start;
  final int end;
  final boolean flag;

  Range2(int start, int end, boolean flag) {
    this.start = start;
    this.end = end;
    this.flag = flag;
  }
}
