package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.Objects;

/**
 * Merges inline content back: walks the anchor's box and its descendants and joins each box that
 * is continued by a twin with that twin. A text box takes the end of its twin's text, another box
 * the twin's children; a twin left empty is detached. {@link #getLastBreak()} is the last box
 * that took content over.
 */
final class BreakWalker extends BreakAction {

  private final MergeAnchor anchor;

  private LayoutBox lastBreak;

  public BreakWalker(ViewRoot context, MergeAnchor anchor) {
    super(context);
    this.anchor = Objects.requireNonNull(anchor);
  }

  public LayoutBox getLastBreak() {
    return lastBreak;
  }

  @Override
  public void apply() {
    walk(anchor.getBox());
  }

  private void walk(LayoutBox box) {
    for (LayoutBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
      walk(child);
    }
    LayoutBox twin = box.getNextTwin();
    if (twin == null || twin.isDetached()) {
      return;
    }
    getRenderContext().checkAborted();
    if (box.isTextType()) {
      box.getPseudoContent().setEnd(twin.getPseudoContent().getEnd());
      twin.detachFromParent();
    } else {
      if (twin.hasChildren()) {
        new SplitAfterBreaker(box, twin.getFirstChild(), twin.getLastChild()).apply();
      }
      if (!twin.hasChildren()) {
        twin.detachFromParent();
      }
    }
    box.invalidateLayoutUpward();
    lastBreak = box;
  }
}
