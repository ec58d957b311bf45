package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * A single column of a multi-column box.
 */
public class ColumnBox extends UndividableContainerBox {
// ------------------------------ FIELDS ------------------------------

  /**
   * The left position of the contained content.
   */
  private int left;

  /**
   * The top position of the contained content.
   */
  private int top;

  /**
   * The width of the contained content.
   */
  private int width;

  /**
   * The column offset of the relayout in progress, zero otherwise.
   */
  private int columnOffset;

// --------------------------- CONSTRUCTORS ---------------------------

  /**
   * Creates a new instance of <code>ColumnBox</code>.
   */
  public ColumnBox(final Node element, final ViewRoot viewRoot, final PseudoClassCombination pseudoElement) {
    super(element, viewRoot, pseudoElement);
  }

// -------------------------- OTHER METHODS --------------------------

  public void computeUsedValues() {
    // The dirty flags are cleared before any computing, so a recompute started while this one runs
    // is not lost.
    usedValuesDirty = false;
    surroundingAreasDirty = false;
    updateStyle();
    final Rectangle containingRectangle = getContainingBlockRectangle();
    // Percentages resolve against the column width set in relayoutBounds, not against the
    // containing block width. Only the height comes from the containing block.
    final int containerWidth = width;
    final int containerHeight = containingRectangle.height;
    if (isPositioned()) {
      positionEdge.computeAbsoluteLengths(containerWidth, containerHeight);
    }
    marginEdge.computeAbsoluteUniform(containerWidth);
    paddingEdge.computeAbsoluteUniform(containerWidth);
    computeSurroundingAreas();
    computeSize(containerWidth, containerHeight);
    finishUsedValues();
  }

  /**
   * While the relayout runs, this box sits on the layout stack as the current container. The pop
   * and the reset of columnOffset to 0 are skipped if the relayout throws.
   */
  void relayoutBounds(final int left, final int top, final int width, final int columnOffset) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.columnOffset = columnOffset;
    // This box is the current container during the relayout.
    final Stack layoutStack = viewRoot.getLayoutStack();
    layoutStack.push(this);
    super.relayoutBounds(left, top, width, 0);
    layoutStack.pop();
    this.columnOffset = 0;
  }

  void layoutColumnAt(final int offset) {
    // Lays the column out again with its last bounds, shifted by the given column offset.
    relayoutBounds(left, top, width, offset);
  }

  BoxViewNode createClone() {
    // The clone has no node and no pseudo element, but keeps the same parent, so getColumnHeight
    // still finds the multi-column formatter.
    final ColumnBox clone = new ColumnBox(null, getViewRoot(), null);
    clone.parent = getParent();
    return clone;
  }

  /**
   * The paint implementation has to use a clip area which covers the overflow of
   * the column layout.
   *
   * @param graphics the <code>Graphics2D</code> instance to be used for painting.
   */
  public void paint(final Graphics2D graphics) {
    // We need a different paint clip for the multi column overflow context.
    final MultiColumnFormatter formatter = (MultiColumnFormatter) getParent().getFormatter();
    final Rectangle paintClipRectangle =
        formatter.getClipRectangle(viewRoot.getClipportRectangle(), this);
    final Graphics2D originalGraphics = graphics;
    // Painting goes through a copy of the graphics, so the clip never reaches the caller's
    // graphics.
    final Graphics2D clippingGraphics = (Graphics2D) graphics.create();
    viewRoot.clipToShape(clippingGraphics, paintClipRectangle);
    super.paint(clippingGraphics);
    if (originalGraphics != null) {
      // Release resources.
      clippingGraphics.dispose();
      viewRoot.captureClipBounds(originalGraphics);
    }
  }

  public int getNextContainerContentHeight() {
    return getContainerContentHeight();
  }

  public int getContainerContentHeight() {
    return getColumnHeight();
    }

  /**
   * <code>BoxView type</code> property value for columns.
   */
  public short getBoxViewType() {
    return 10;
  }

  public int getContentHeight() {
    return getPaintRectangle().height;
  }

  public int getColumnHeight() {
    final BoxViewNode containerViewNode = getParent();
    // The height comes from the parent's multi-column formatter, so this requires the parent to be
    // a multi-column box.
    assert containerViewNode != null && containerViewNode.getFormatter().isMultiColumnFormatter();
    final MultiColumnFormatter formatter = (MultiColumnFormatter) containerViewNode.getFormatter();
    assert formatter != null;
    return formatter.getLayoutingColumnHeight();
  }

  /**
   * Returns the maximum available height of this column.
   *
   * @return the column height.
   */
  public int getMaxAvailableContentHeight() {
      return getColumnHeight();
    }

  public short getContainerType() {
    return 3;
  }

  public UndividableContainerBox getNext() {
    BoxViewNode nextView = getNextSibling();
    if (nextView == null) {
      final BoxViewNode parent = getParent();
      // At the end of its parent, the next column is the first child of the parent's next twin.
      // With no twin it returns null.
      if (parent.hasNextTwin()) nextView = parent.getNextTwin().getFirstChild();
    }
    return ((UndividableContainerBox) nextView);
  }

  public UndividableContainerBox getPrevious() {
    BoxViewNode previousView = getPreviousSibling();
    if (previousView == null) {
      final BoxViewNode parent = getParent();
      // At the start of its parent, the previous column is the last child of the parent's previous
      // twin.
      if (parent.hasPreviousTwin()) previousView = parent.getPreviousTwin().getLastChild();
    }
    return ((UndividableContainerBox) previousView);
  }

}
