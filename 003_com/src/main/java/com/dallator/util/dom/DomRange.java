package com.dallator.util.dom;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The range type of the view.layout design: a {@link LazyRange}.
 */
public class DomRange extends LazyRange {

  public DomRange() {
    super();
  }

  public DomRange(Node node, boolean contentsOnly) {
    super(node, contentsOnly);
  }

  public DomRange(DomPosition start, DomPosition end) {
    super(start, end);
  }

  public DomRange(Node startContainer, int startOffset, Node endContainer, int endOffset) {
    super(startContainer, startOffset, endContainer, endOffset);
  }

  public DomRange(Range range) {
    super(range);
  }

  /** Whether the range holds any content, i.e. is not collapsed. */
  public boolean isNonEmpty() {
    return !isCollapsed();
  }
}
