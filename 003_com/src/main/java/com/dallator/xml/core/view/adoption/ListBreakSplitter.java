package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a box at a list of its children that need not follow each other (grid items): the
 * children move, in the order given, to the front of {@code target}, the twin that continues
 * their parent.
 */
final class ListBreakSplitter {

  private final LayoutBox target;
  private final List<LayoutBox> children;

  ListBreakSplitter(LayoutBox target, List<LayoutBox> children) {
    this.target = target;
    this.children = new ArrayList<>(children);
  }

  public void apply() {
    if (target == null) {
      return;
    }
    LayoutBox ref = target.getFirstChild();
    for (LayoutBox child : children) {
      LayoutBox source = child.getParent();
      if (source == null || child == ref) {
        continue;
      }
      target.insertChild(child, ref);
      source.invalidateLayoutSelf();
    }
    target.invalidateLayoutRecursive();
  }
}
