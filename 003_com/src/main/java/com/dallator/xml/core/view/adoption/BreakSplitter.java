package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;

/**
 * Splits a box: moves the run of siblings from {@code first} to {@code last} out of their parent
 * into the front of {@code target}, the twin that continues the parent in the next container. The
 * moved run comes before the content the target already holds, since it precedes it in the flow,
 * except content there that comes before the run in the document: a float's continuation, or the
 * later part of a box that holds one (a float longer than the rest of its page is split when it
 * is placed, before the boxes after it, or after its box, are moved).
 */
final class BreakSplitter {

  private final LayoutBox target;
  private final LayoutBox first;
  private final LayoutBox last;

  BreakSplitter(LayoutBox target, LayoutBox first, LayoutBox last) {
    this.target = target;
    this.first = first;
    this.last = last;
  }

  public void apply() {
    if (target == null || first == null || last == null || first.getParent() == null) {
      return;
    }
    LayoutBox source = first.getParent();
    LayoutBox ref = target.getFirstChild();
    while (ref != null && first.compareToByLayout(ref) > 0) {
      ref = ref.getNextSibling();
    }
    target.moveRange(first, last, ref);
    // an inline box is split on a line that is already laid out: what stays in it keeps its layout
    if (!source.isInline()) {
      source.invalidateLayoutSelf();
    }
    target.invalidateLayoutRecursive();
    // a target just made is not laid out yet, so the call above does not reach its parent, which
    // may be laid out already (a twin on a page that is laid out)
    target.invalidateNeighbour();
  }
}
