package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;

/**
 * Abstract superclass for edit operations that require a position.
 *
 * @see #getDirection()
 * @see #getPosition()
 * @see #getExpandToBlock()
 * @see #getCollapseAfter()
 * @see #getInsertNewline()
 */
public abstract class CaretEditOperation extends EditOperation {
  /**
   * Caret does not move
   */
  public static final int DIRECTION_NONE = 0;
  /**
   * Caret moves forward.
   */
  public static final int DIRECTION_FORWARD = 1;
  /**
   * Caret moves backward
   */
  public static final int DIRECTION_BACKWARD = 2;
  // default values:
  public static final int DEFAULT_DIRECTION = DIRECTION_NONE;
  /**
   * Default values used to initialize the fields below.
   */
  public static final boolean DEFAULT_EXPAND_TO_BLOCK = true;
  public static final boolean DEFAULT_COLLAPSE_AFTER = false;
  public static final boolean DEFAULT_INSERT_NEWLINE = true;
  /**
   * The position to alter.
   */
  private BoundaryPoint position;
  /**
   * If set, the position's block is expanded to element boundaries.
   */
  private boolean expandToBlock = DEFAULT_EXPAND_TO_BLOCK;
  /**
   * If set, selection is cancelled after operation.
   */
  private boolean collapseAfter = DEFAULT_COLLAPSE_AFTER;
  /**
   * If set, newline fragments are introduced by splitting eventually.
   */
  private boolean insertNewline = DEFAULT_INSERT_NEWLINE;
  /**
   * Specifies how caret moves after the operation.
   */
  private int direction = DEFAULT_DIRECTION;

  public CaretEditOperation(XMLEditorKit editor, String operation) {
    super(editor, operation);
  }

  /**
   * Sets the position where the operation occurs.
   *
   * @param position boundary point to alter
   */
  public void setPosition(BoundaryPoint position) {
    this.position = position;
  }

  /**
   * Sets the position where the operation occurs.
   *
   * @param node   node for the boundary point
   * @param offset offset in node for the boundary point
   */
  public void setPositionAt(Node node, int offset) {
    setPosition(new BoundaryPoint(node, offset));
  }

  /**
   * Sets the position where the operation occurs.
   *
   * @param node node for the boundary point
   * @param end  selects which boundary of the node is used
   */
  public void setPositionAtBoundary(Node node, boolean end) {
    setPosition(BoundaryPoint.fromNode(node, end));
  }

  /**
   * Sets the position to the caret position if a caret is available.
   *
   * @return the position to operate with after calling this method
   *
   * @see #setPosition(BoundaryPoint)
   */
  public BoundaryPoint resolvePosition() {
    // With no caret, the position set earlier stays in place and is what gets returned.
    Caret caret = getCaret();
    if (caret != null) {
      setPosition(caret.getDot());
    }
    return getPosition();
  }

  /**
   * Returns the (specified) position of this operation.
   *
   * @return a boundary point
   */
  public BoundaryPoint getPosition() {
    return position;
  }

  /**
   * Specifies whether or not the block the position is in should be expanded to the next element boundary.
   *
   * @param expand should the position's block be scanned for next element
   */
  public void setExpandToBlock(boolean expand) {
    expandToBlock = expand;
  }

  /**
   * Returns the previously set expand flag.
   * <br>
   * @return true if block expansion is performed, false otherwise
   * <br>
   * @see #setExpandToBlock(boolean)
   */
  public boolean getExpandToBlock() {
    return expandToBlock;
  }

  /**
   * Specifies whether or not selection is canceled at end of operation.
   *
   * @param flag true if caret should collapse
   */
  public void setCollapseAfter(boolean flag) {
    collapseAfter = flag;
  }

  /**
   * Returns the previously set collapse state.<br><br>
   *
   * @return true if selection is canceled after operation, false otherwise
   * <br>
   * @see #setCollapseAfter(boolean)
   */
  public boolean getCollapseAfter() {
    return collapseAfter;
  }

  /**
   * Specifies whether or not a text node can be split and newline elements inserted by newline operations.
   *
   * @param flag true if newline inserted when split is performed, false otherwise
   */
  public void setInsertNewline(boolean flag) {
    insertNewline = flag;
  }

  /**
   * Returns the previously set caret action during newline insertion.
   * <br>
   * @return true if newline fragments are introduced by splitting, false otherwise
   * <br>
   * @see #setInsertNewline(boolean)
   */
  public boolean getInsertNewline() {
    return insertNewline;
  }

  /**
   * Specifies the caret movement during execution.
   *
   * @param direction the movement behavior
   *                  <br>
   * @see #DIRECTION_NONE
   * @see #DIRECTION_FORWARD
   * @see #DIRECTION_BACKWARD
   * @see #DEFAULT_DIRECTION
   */
  public void setDirection(int direction) {
    this.direction = direction;
  }

  /**
   * Returns the previously set caret movement behavior.
   *
   * @return a direction
   */
  public int getDirection() {
    return direction;
  }

  /**
   * Computes the suggested new position of a caret using the previously set caret behavior.
   *
   * @return a position suggestion
   *
   * @see #setDirection(int)
   * @see #getDirection()
   */
  public abstract BoundaryPoint computeTargetPosition();
}
