package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.Range;

/**
 * {@link RangeMovement} defines an edit operation
 * that moves a {@link Range} to another position.
 */
public class RangeMovement
  extends EditOperation
{

  // ********************************************************
  // Constructors
  // ********************************************************

  /**
   * Creates a new {@link RangeMovement} with the given editor kit.
   * @param editorKit  the editor kit
   */
  public RangeMovement(XMLEditorKit editorKit)
  {
    super(editorKit, "Range Movement");
  }

  // ********************************************************
  // Instance Methods
  // ********************************************************

  /**
   * Sets the range to move.
   * @param range  the range to move
   */
  public void setRange(Range range)
  {
    this.range = range;
  }

  /**
   * Returns the range to move (source).
   * @return the range to move
   */
  public Range getRange()
  {
    return this.range;
  }

  /**
   * Sets the position to move to (target).
   * @param selection  the position to move to
   */
  public void setSelection(BoundaryPoint selection)
  {
    this.selection = selection;
  }

  /**
   * Returns the position to move to (target).
   * @return the position to move to
   */
  public BoundaryPoint getSelection()
  {
    return this.selection;
  }

  /**
   * Executes this edit operations, extracting the set range
   * and inserting it somewhere else.
   */
  public void doEdit()
  {
    // Moving a range into itself is skipped, because the target would be destroyed by the
    // extraction.
    if (range != null && selection != null &&
        !DomDisplayUtils.contains(range, selection))
    {
      Node startContainer = range.getStartContainer();
      int startOffset = range.getStartOffset();
      Node endContainer = range.getEndContainer();
      int endOffset = range.getEndOffset();
      Node targetContainer = selection.getNode();
      int targetOffset = selection.getNodeOffset();
      // The target offset is corrected for content removed from its own container: start 2, end 5,
      // target 8 in the same node gives 5.
      if (targetContainer == endContainer)
      {
        if (startContainer == targetContainer)
        {
          if (targetOffset >= endOffset)
          {
            targetOffset -= (endOffset - startOffset);
          }
        }
        else
        {
          // If only the end lies in the target container, everything before endOffset leaves it,
          // so the target moves back by endOffset.
          targetOffset -= endOffset;
        }
      }
      // Read before extraction; afterwards the range collapses, and the ancestor is needed for the
      // emptiness check.
      Node commonAncestor = range.getCommonAncestorContainer();

      // 1. Adjust existing selections
      adjustSelections();

      // 2. Insert range contents
      ChildInsertion inserter = new ChildInsertion(getEditorKit());
      inserter.setTarget(targetContainer, targetOffset);
      inserter.setContent(range.extractContents());
      inserter.setItems(getItems());
      inserter.doEdit(); // we have already adjusted selections
      setItems(inserter.getItems());

      // 3. Process the common ancestor if it became empty
      if (isContentEmpty(commonAncestor))
      {
        ContentOperation delete = new ContentOperation(getEditorKit());
        delete.setTargetNode(commonAncestor);
        delete.doEdit();
      }
    }
  }

  /**
   * Adjusts the selection after the range has been extracted.
   */
  private void adjustSelections()
  {
    List selection = getItems();
    if (selection != null)
    {
      int size = selection.size();
      for (int i = 0; i < size; i++)
      {
        adjustSelection((CaretRange) selection.get(i));
      }
    }
  }

  /**
   * Adjusts the start and end point of the given range after the range has
   * been extracted.
   * @param range the range to adjust
   */
  private void adjustSelection(CaretRange range)
  {
    if (range != null)
    {
      Node commonAncestor = this.range.getCommonAncestorContainer();
      Node startContainer = range.getStartContainer();
      if (commonAncestor != null && (commonAncestor == startContainer || DomUtil.isDescendant(startContainer, commonAncestor)))
      {
        range.setStartContainer(this.range.getStartContainer());
        range.setStartOffset(this.range.getStartOffset());
      }
      Node endContainer = range.getEndContainer();
      if (commonAncestor != null && (commonAncestor == endContainer || DomUtil.isDescendant(endContainer, commonAncestor)))
      {
        range.setEndContainer(this.range.getStartContainer());
        range.setEndOffset(this.range.getStartOffset());
      }
    }
  }

  /**
   * Checks, whether the given node contains no content.
   * @param node  the node to check
   * @return  true if the node seems to be empty
   */
  private boolean isContentEmpty(Node node)
  {
    if (node != null)
    {
      if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
      {
        return ((CharacterData) node).getData().length() == 0;
      }
      NodeList children = node.getChildNodes();
      int size = children.getLength();
      for (int i = 0; i < size; i++)
      {
        Node child = children.item(i);
        short nodeType = child.getNodeType();
        // Elements always count as content; text and CDATA count only if non-empty. Comments and
        // processing instructions are ignored.
        if (nodeType == Node.ELEMENT_NODE ||
            (nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE)
            && ((CharacterData)child).getData().length() != 0)
        {
          return false;
        }
      }
    }
    return true;
  }

  // ********************************************************
  // Attributes
  // ********************************************************

  /**
   * The range to move.
   */
  private Range range;

  /**
   * The position to move to.
   */
  private BoundaryPoint selection;

}
