package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;

/**
 * Merges boxes back: moves the run of siblings from {@code first} to {@code last} out of the twin
 * that continues {@code target} and appends it after the content of {@code target}. With
 * {@code relayout} the moved boxes are laid out again as a whole; without it only the boxes
 * themselves are invalidated and their content keeps its layout (large table row groups).
 */
final class SplitAfterBreaker {

  private final LayoutBox target;
  private final LayoutBox first;
  private final LayoutBox last;
  private final boolean relayout;

  private LayoutBox result;

  SplitAfterBreaker(LayoutBox target, LayoutBox first, LayoutBox last) {
    this(target, first, last, false);
  }

  SplitAfterBreaker(LayoutBox target, LayoutBox first, LayoutBox last, boolean relayout) {
    this.target = target;
    this.first = first;
    this.last = last;
    this.relayout = relayout;
  }

  /** Moves {@code first} and every sibling after it to the end of {@code target}. */
  static void mergeInto(LayoutBox target, LayoutBox first) {
    if (target != null && first != null && first.getParent() != null) {
      new SplitAfterBreaker(target, first, first.getParent().getLastChild()).apply();
    }
  }

  /** @return the first box moved, or null when nothing was moved */
  public LayoutBox getResult() {
    return result;
  }

  public void apply() {
    if (target == null || first == null || last == null || first.getParent() == null) {
      return;
    }
    LayoutBox source = first.getParent();
    target.moveRange(first, last, null);
    result = first;
    source.invalidateLayoutSelf();
    target.invalidateLayoutSelf();
    for (LayoutBox box = first; box != null; box = box.getNextSibling()) {
      if (relayout) {
        box.invalidateLayoutRecursive();
      } else {
        box.invalidateLayoutSelf();
      }
      if (box == last) {
        break;
      }
    }
  }
}
