package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Iterates through nodes of a range, backward or forward. Only nodes of interest are collected.
 */
public abstract class RangeScanner {
  XMLEditorKit editorKit;
  boolean backward;

  /**
   * The kit is reassigned only when it differs, so subclasses that override setEditorKit run their
   * rebinding only on a real change.
   */
  public void setKitIfChanged(XMLEditorKit editorKit) {
    if (!GeneralUtils.isEqual(editorKit, this.editorKit)) {
      setEditorKit(editorKit);
    }
  }

  protected void setEditorKit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * Specifies whether or not the selection is processed backward or forwards.
   *
   * @param backward scans backwards if set, otherwise forwards
   */
  public void setBackward(boolean backward) {
    if (backward != this.backward) {
      this.backward = backward;
    }
  }

  /**
   * Returns if processing is performed backwards.
   *
   * @return true if selection processing is done backwards
   */
  public boolean isBackward() {
    return backward;
  }

  /**
   * Collects nodes inside range.
   *
   * @param selectedRange a range to inspect
   * @param targets collected nodes so far
   *
   * @return the node collection updated with added nodes
   */
  public Collection scan(Range selectedRange, Collection targets) {
    return scan(selectedRange, targets, false);
  }

  /**
   * Collects nodes inside range.
   *
   * @param selectedRange a range to inspect
   * @param targets collected nodes so far
   * @param shallow checks children of the iterated nodes
   *
   * @return the node collection updated with added nodes
   */
  public abstract Collection scan(Range selectedRange, Collection targets, boolean shallow);

  /**
   * Collects nodes inside multiple ranges.
   *
   * @param selectedRanges ranges to inspect, ordered from left to right
   * @param targets collected nodes so far
   *
   * @return the node collection updated with added nodes
   */
  public Collection scan(Range[] selectedRanges, Collection targets) {
    return scan(selectedRanges, targets, false);
  }

  /**
   * Collects nodes inside multiple ranges.
   *
   * @param selectedRanges ranges to inspect, ordered from left to right
   * @param targets collected nodes so far
   * @param shallow checks children of the iterated nodes for matching
   *
   * @return the node collection updated with added nodes
   */
  public abstract Collection scan(Range[] selectedRanges, Collection targets, boolean shallow);

  /**
   * Finds first node inside given selection.
   *
   * @param selectedRange a range to inspect
   *
   * @return one matching node or null if none found
   */
  public abstract Object findFirst(Range selectedRange);

  /**
   * Finds first node inside multiple selections.
   *
   * @param selectedRanges ranges to inspect, ordered from left to right
   *
   * @return one matching node or null if none found
   */
  public abstract Object findFirst(Range[] selectedRanges);

  /**
   * Collects nodes inside the document to scan.
   *
   * @return the node collection updated with added nodes
   */
  public Collection scan() {
    return scan((Collection) null, false);
  }

  /**
   * Collects nodes inside the document to scan.
   *
   * @param targets collected nodes so far
   * @param shallow checks children of the iterated nodes for matching
   *
   * @return the node collection updated with added nodes
   */
  public Collection scan(Collection targets, boolean shallow) {
    return scan(getDocumentRange(), targets, shallow);
  }
  
  public Collection scan(BoundaryPoint caret, boolean backward, Collection targets, boolean shallow) {
    // Scans from the caret to the start or end of the comment body that contains it, or of the
    // whole document when no comment body contains it.
    return scan(getCommentRange(caret, backward), targets, shallow);
  }
  
  /**
   * Finds first matching node inside document.
   * <br>
   * @return one matching node or null if none found
   */
  public Object findFirstInDocument() {
    return findFirst(getDocumentRange());
  }

  /**
   * Finds first matching node inside given range.
   * <br>
   * @param range the selection
   * <br>
   * @return one matching node or null
   */
  public Object findFirstInRange(Range range) {
    if (range != null) {
      // The configured direction is tried first. If nothing is found, the search runs from the
      // opposite boundary in the opposite direction.
      Object node = findFirstAt(BoundaryPoint.fromRange(range, backward), backward);
      if (node != null) {
        return node;
      } else {
        node = findFirstAt(BoundaryPoint.fromRange(range, !backward), !backward);
        if (node != null) {
          return node;
        }
      }
    }

    return null;
  }

  /**
   * Finds a node at the given position.<br>
   *
   * @see #findFirstInRange(org.w3c.dom.ranges.Range)
   */
  public Object findFirstAt(BoundaryPoint boundaryPoint) {
    // A collapsed range, so both directional searches start from the same point.
    return findFirstInRange(new CaretRange(boundaryPoint, boundaryPoint));
  }

  /**
   * Finds a node from the given position towards the given direction.
   */
  public Object findFirstAt(BoundaryPoint boundaryPoint, boolean backward) {
    return findFirst(getCommentRange(boundaryPoint, backward));
  }

  private CaretRange getDocumentRange() {
    // scan full document
    if (editorKit != null) {
      Node doc = editorKit.getDocumentRoot();
      if (doc != null) {
        return CaretRange.forNode(doc);
      }
    }
    return null;
  }
  
  private CaretRange getCommentRange(BoundaryPoint caret, boolean backward) {
    if (editorKit != null) {
      Node comment = editorKit.getCommentToolkit().getCommentBodyAt(caret);
      if (comment == null) {
        comment = editorKit.getDocumentRoot();
      }
      if (comment != null) {
        CaretRange range = new CaretRange();
        if (backward) {
          // Backward runs from the container start to the caret; forward runs from the caret to
          // the container end, which is given by maxOffset.
          range.setStart(comment, 0);
          range.setEndPoint(caret);
        } else {
          range.setStartPoint(caret);
          range.setEnd(comment, BoundaryPoint.maxOffset(comment));
        }
        return range;
      } 
    }
    return null;
  }
}
