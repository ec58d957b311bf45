package com.dallator.edf.dom;

import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Node;

/**
 * Moves positions contained in a range to the start or end of the range.
 */
final class RangeAdjustment extends AbstractAdjustment {

  /**
   * The range whose contained positions are adjusted.
   */
  public final BoundaryContainer range = new BoundaryContainer();

  /**
   * Holding the flag to adjust forwards instead of the default backwards
   * strategy.
   */
  private boolean forwards;

// working --------------------------------------------------------------------
  /**
   * Working horse of the adjustment algorithm.
   */
  protected void adjust() {
    // test new position for included state
    if (RangeToolkit.contains(range, getContainer(), getOffset())) {
      // adjust the values
      if (forwards) {
        // Forwards moves positions inside the range to its end, backwards to its start.
        setValues(range.getEndContainer(), range.getEndOffset());
      } else {
        setValues(range.getStartContainer(), range.getStartOffset());
      }
    }
  }

// settings -------------------------------------------------------------------
  /**
   * Sets the container holding the start of the position.
   *
   * @param startContainer the start container of the range.
   * @param startOffset    the start offset of the range.
   */
  public void setStart(Node startContainer, int startOffset) {
    // Only the range is stored here; positions are moved when the inherited adjustment runs adjust
    // for each position.
    this.range.setStart(startContainer, startOffset);
  }

  /**
   * Sets the container holding the start of the position.
   *
   * @param container the start container of the range.
   * @param insertAfter defining the start is set after (when true) or before the node.
   */
  public void setStart(Node container, boolean insertAfter) {
    // Places the boundary next to the node in its parent, not inside the node.
    if (insertAfter) {
      this.range.setStartAfter(container);
    } else {
      this.range.setStartBefore(container);
    }
  }

  /**
   * Sets the container holding the end of the position.
   *
   * @param endContainer the end container of the range.
   * @param endOffset    the end offset of the range.
   */
  public void setEnd(Node endContainer, int endOffset) {
    this.range.setEnd(endContainer, endOffset);
  }

  /**
   * Sets the container holding the end of the position.
   *
   * @param container the end container of the range.
   * @param insertAfter defining the end is set after (when true) or before the node.
   */
  public void setEnd(Node container, boolean insertAfter) {
    if (insertAfter) {
      this.range.setEndAfter(container);
    } else {
      this.range.setEndBefore(container);
    }
  }

  /**
   * Sets the flag to adjust forwards instead of the default backwards
   * strategy.
   *
   * @param adjustForwards true, if adjusting forwards instead of the default backwards strategy.
   */
  public void setForwards(boolean adjustForwards) {
    // The default false moves contained positions to the range start.
    this.forwards = adjustForwards;
  }

}
