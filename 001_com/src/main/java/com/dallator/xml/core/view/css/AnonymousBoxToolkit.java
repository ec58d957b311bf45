package com.dallator.xml.core.view.css;

/**
 * Collects utility methods for anonymous-rendered boxes.
 */
class AnonymousBoxToolkit {

  /**
   * The values act as bit flags: KIND_NODELESS_ANONYMOUS is the OR of the anonymous and nodeless
   * bits, so either bit can be tested on its own.
   */
  static final short
      KIND_NODE = 0, // box not anonymous, node is not null
      KIND_NODELESS = 1, // box not anonymous, node is null
      KIND_ANONYMOUS = 2, // box anonymous, node is not null
      KIND_NODELESS_ANONYMOUS = KIND_ANONYMOUS | KIND_NODELESS; // box anonymous and node is null

  /**
   * Wraps the sibling nodes from start to end into a new anonymous box.
   * @param boxTree the root of the generated box tree
   * @param start the first node to be wrapped
   * @param end the last node to be wrapped, a sibling of start
   * @return the anonymous BoxView
   */
  static final BoxViewNode wrapSiblings(final BoxViewNode boxTree, final BoxViewNode start, final BoxViewNode end) {
    // Page formatters are rejected before any other check, even a null start.
    if (boxTree.getFormatter().isPageFormatter()) {
      throw new RuntimeException("Method not supported.");
    }
    if (start == null) {
      throw new RuntimeException("At least start node should be given.");
    }

    // An end of null skips the sibling check; otherwise a parent mismatch throws here.
    if (end != null && start.getParent() != end.getParent()) {
      throw new RuntimeException("Can't create anonymous BoxView above nodes that aren't siblings.");
    }

    final BoxViewNode parent = start.getParent();
    return boxTree.getViewRoot().getViewFactory().createAnonymousBox(parent, start, end, parent.getPseudoElement());
  }

  /**
   * Classifies a box by whether it is anonymous and whether it has a node.
   * @param bv the box to classify
   * @return one of the KIND_ constants
   */
  static final short getAnonymousKind(final BoxViewNode bv) {
    final boolean lacksNode = bv.getNode() == null;
    final boolean isAnonymous = bv.isAnonymous();
    // Both conditions are tested together first, so the combined kind wins over either single
    // kind.
    if (lacksNode && isAnonymous) return KIND_NODELESS_ANONYMOUS;
    if (lacksNode) return KIND_NODELESS;
    else if (isAnonymous) return KIND_ANONYMOUS;
    else return KIND_NODE;
  }

  // A, B are direct siblings
  // if A and B can be merged, move all children of B into A
  // detach B
  // return A, otherwise return B
  static final BoxViewNode mergeWithPrevious(final Formatter formatter, final BoxViewNode box) {
    final BoxViewNode prev = box.getPreviousSibling();
    if (canMerge(formatter, prev, box)) {
      // Each appendChild takes the first child away from box, so the loop ends once box is empty
      // and the children keep their order.
      while (box.hasChildren()) {
        prev.appendChild(box.getFirstChild());
      }
      // Box is detached only after it is empty; prev's formatter is reset because prev now holds
      // other content.
      box.detachSingle();
      ((BoxView) prev).changeFormatter(null);
      return prev;
    }
    // Returning box when no merge happens lets the caller continue from the box that is still
    // attached.
    return box;
  }

  /**
   * Condition for merging two boxes if they are the same type.
   * @param prev the preceding sibling, may be null
   * @param box the box to merge into prev
   * @return true if the boxes can be merged
   */
  static final boolean canMerge(final Formatter formatter, final BoxViewNode prev, final BoxViewNode box) {
    // Only boxes that are nodeless or anonymous on both sides merge, so a box backed by a real
    // node never loses its identity; caption containers always stay separate.
    return prev != null
        && haveSameBoxType(formatter, prev, box)
        && !((BoxView) prev).isAnonymousCaptionContainer()
        && !((BoxView) box).isAnonymousCaptionContainer()
        && ((box.node == null) || box.isAnonymous())
        && ((prev.node == null) || prev.isAnonymous());
  }

  private static final boolean haveSameBoxType(final Formatter formatter, final BoxViewNode prev, final BoxViewNode box) {
    // Only block and table formatters merge; any other formatter always yields false.
    if (formatter.isBlockFormatter()) {
      return prev.isBlock() && box.isBlock();
    } else if (formatter.isTableFormatter()) {
      return prev.isTableRowGroup() && box.isTableRowGroup();
    }
    return false;
  }

}
