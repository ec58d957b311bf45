package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretEditTracker;
import com.dallator.edf.caret.SelectionManager;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Superclass for edit operation that are performed at positions.
 *
 * @see #setPosition(BoundaryPoint)
 * @see #setBlockRange(BlockNavigator)
 * @see #setKeepSelection(boolean)
 * @see #setDirection(int)
 */
public abstract class PositionedEditOperation extends EditOperation {
  // default values:
  public static final boolean DEFAULT_FLAG = false;
  public static final int MODE_NONE = 0;
  public static final int MODE_WORD = 1;
  public static final int MODE_SENTENCE = 2;
  /**
   * Line is an alias of none, and paragraph is an alias of sentence, so these constants do not
   * tell those modes apart.
   */
  public static final int MODE_LINE = MODE_NONE;
  public static final int MODE_PARAGRAPH = MODE_SENTENCE;
  public static final int MODE_CELL = 5;
  public static final int MODE_BLOCK = 3;
  public static final int MODE_DOCUMENT = 4;
  public static final int MODE_ITEM = 6;
  public static final int MODE_PAGE = 7;
  // defaults
  public static final int DEFAULT_MODE = MODE_CELL;
  // properties:
  /**
   * If set, block range is expanded to element boundaries.
   */
  private boolean expandToBlock = true;
  /**
   * If set, selection is cancelled after operation.
   */
  private boolean collapseAfter = DEFAULT_FLAG;
  /**
   * If set, newline fragments are introduced by splitting eventually.
   */
  private boolean insertNewline = true;
  /**
   * If set, selection is kept after operation, otherwise caret is moved to first position according to direction.
   */
  private boolean keepSelection = true;
  /**
   * Specifies how caret moves after the operation (forward, backward or none).
   *
   * @see #getDirection()
   */
  private int direction = 0;
  /**
   * The position to apply the operation on.
   */
  private BoundaryPoint position;
  /**
   * The text node to insert or alter (new).
   */
  private Node textNode;
  /**
   * The block range to alter (existing).
   */
  private BlockNavigator blockRange;
  /**
   * Defines which block range (word, sentence, paragraph) to compute if block range is null.
   */
  private CaretEditTracker selectionState;

  public PositionedEditOperation(XMLEditorKit editor, String operation) {
    super(editor, operation);
  }

  public void setPosition(BoundaryPoint position) {
    setPositionValue(position);
  }

  /**
   * Sets the position to apply this edit operation on.
   */
  protected void setPositionValue(BoundaryPoint position) {
    this.position = position;
  }
  
  /**
   * Sets the position to apply this edit operation on.
   */
  public void setPositionAt(Node node, int offset) {
    setPositionValue(new BoundaryPoint(node, offset));
  }

  /**
   * Sets the position to apply this edit operation on at a boundary of the given node.
   */
  public void setPositionAtBoundary(Node node, boolean end) {
    if (end) {
      setPositionValue(BoundaryPoint.endOf(node));
    } else {
      setPositionValue(BoundaryPoint.startOf(node));
    }
  }
  
  /**
   * Sets the position to the one the caret's selection manager computes for the given offset.
   */
  public void setPositionAtOffset(int offset) {
    // The position is cleared first, so a missing caret or selection manager leaves it null
    // instead of keeping an older value.
    setPositionValue(null);
    Caret caret = getCaret();
    if (caret != null) {
      SelectionManager navigator = caret.getSelectionManager();
      if (navigator != null) {
        setPositionValue(navigator.caretAtOffset(offset));
      }
    }
  }

  /**
   * Sets the position to apply this edit operation on to the position of the caret of the wrapped view.
   *
   * @return the resulting position or null if no caret is available
   *
   * @see #setPosition(BoundaryPoint)
   * @see #setPositionAt(Node, int)
   * @see #setPositionAtBoundary(Node, boolean)
   */
  public BoundaryPoint resolvePosition() {
    // Unlike the superclass variant in CaretEditOperation, this one returns null when no caret is
    // available.
    setPositionValue(null);
    Caret caret = getCaret();
    if (caret != null) {
      setPositionValue(caret.getDot());
    }
    return getPositionValue();
  }

  /**
   * Returns the (specified) position of this operation.
   *
   * @return a boundary point
   */
  public BoundaryPoint getPositionValue() {
    return this.position;
  }

  /**
   * Uses a specific text node for insertion.
   *
   * @param newTextNode the node to use
   */
  public void setTextNode(Node newTextNode) {
    textNode = newTextNode;
  }

  /**
   * Creates a new text node for insertion or replacement.
   *
   * @param content the characters of the new text node
   *
   * @return a new text node or null if no editor kit is set
   */
  public Text createTextNode(String content) {
    // A null kit leaves the text node null, so a node created earlier is never kept.
    textNode = null;
    XMLEditorKit kit = getEditorKit();
    if (kit != null) {
      textNode = kit.createTextNode(content);
    }
    return (Text) textNode;
  }

  /**
   * Creates a new paragraph for insertion.
   *
   * @return a new paragraph element or null if no editor kit is set
   */
  public Element createEmptyParagraph() {
    textNode = null;
    XMLEditorKit kit = getEditorKit();
    if (kit != null) {
      textNode = kit.createEmptyDefaultParagraph();
    }
    return (Element) textNode;
  }

  /**
   * Returns the new text node to insert or null if not used.
   *
   * @return a text node owned by the document or null if no text node used
   */
  public Node getTextNode() {
    return textNode;
  }

  /**
   * Sets a block range to operate with.
   *
   * @param blockRange a blockRange to insert into
   */
  public void setBlockRange(BlockNavigator blockRange) {
    this.blockRange = blockRange;
  }

  /**
   * Returns the specified range or null if none specified.
   *
   * @return a range or null
   */
  public BlockNavigator getBlockRange() {
    return blockRange;
  }

  /**
   * Specifies whether or not the computed block range should be expanded to a maximum available element.
   */
  public void setExpandToBlock(boolean expand) {
    expandToBlock = expand;
  }

  /**
   * Returns the previously set expand flag.
   *
   * @return true if block expansion is performed, false otherwise
   *
   * @see #setExpandToBlock(boolean)
   */
  public boolean getExpandToBlock() {
    return expandToBlock;
  }

  /**
   * Specifies whether or not selection is canceled (moved to caret position) at end of operation.
   */
  public void setCollapseAfter(boolean collapse) {
    collapseAfter = collapse;
  }

  /**
   * Returns the previously set collapse state.
   *
   * @return true if selection is canceled after operation, false otherwise
   *
   * @see #setCollapseAfter(boolean)
   */
  public boolean getCollapseAfter() {
    return collapseAfter;
  }

  /**
   * Specifies whether or not a text node can be split and newline elements inserted by newline operations.
   */
  public void setInsertNewline(boolean insertNewline) {
    this.insertNewline = insertNewline;
  }

  /**
   * Returns the previously set caret action during newline insertion.
   *
   * @return true if newline fragments are introduced by splitting, false otherwise
   *
   * @see #setInsertNewline(boolean)
   */
  public boolean getInsertNewline() {
    return insertNewline;
  }

  /**
   * Specifies whether or not selection is kept after insertion.
   */
  public void setKeepSelection(boolean mode) {
    keepSelection = mode;
  }

  /**
   * Returns the previously set mode whether or not selection is kept after insertion.
   *
   * @return true if selection is kept after insertion
   */
  public boolean getKeepSelection() {
    return keepSelection;
  }

  /**
   * Specifies the caret movement during execution if selection is canceled after operation.
   */
  public void setDirection(int direction) {
    this.direction = direction;
  }

  /**
   * Returns the previously set caret movement behavior.
   *
   * @return direction
   */
  public int getDirection() {
    return this.direction;
  }

  /**
   * Returns the block range to operate with as auto-defined by the current mode (by setSelectionMode()).
   *
   * @return a block range
   *
   * @see #setSelectionMode(int)
   * @see #getSelectionMode()
   */
  public abstract CaretRange computeBlockRange();

  /**
   * Returns the block range to operate with.
   * <br>
   * @return a block range or null
   */
  public CaretRange getBlockRangeOrDefault() {
    // This always computes a new range and ignores any block range set through setBlockRange.
    return computeBlockRange();
  }

  /**
   * Specifies the initial selection mode to compute the block range from unaltered position.
   *
   * @see #MODE_BLOCK
   * @see #MODE_CELL
   */
  public void setSelectionMode(int mode) {
    if (selectionState == null) {
      selectionState = new CaretEditTracker();
    }
    selectionState.setMode(mode);
  }

  /**
   * Returns the previously set selection mode.
   * <br>
   * @return a selection mode constant
   */
  public int getSelectionMode() {
    if (selectionState != null) {
      return selectionState.getMode();
    } else {
      // DEFAULT MODE
      return MODE_CELL;
    }
  }

  @Override
  protected CaretEditObserver createCaretLink() {
    // The selection mode tracker is created lazily and shared, so a mode set before the caret link
    // is created stays in effect.
    if (selectionState == null) {
      selectionState = new CaretEditTracker();
    }
    return selectionState;
  }
}
