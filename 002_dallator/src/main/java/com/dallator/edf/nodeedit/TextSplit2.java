package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CaretEditOperation;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.SelectionTarget;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * The Class <code>TextSplit</code> splits a $text node at the given $offset.
 * In case the one of the two parts would be empty the operation only moves the
 * selection.
 */
public class TextSplit2
    extends CaretEditOperation
{

  /**
   * Instantiates a new <code>TextSplit</code> object without an $editor
   * kit.
   */
  public TextSplit2()
  {
    this(null);
  }

  /**
   * Instantiates a new <code>TextSplit</code> object for the given $editor
   * kit.
   * @param editorKit the $editor kit knowing the used DOM implementation
   */
  public TextSplit2(XMLEditorKit editorKit)
  {
    super(editorKit, "Text Split");
  }

  /**
   * Gets the right part of the $text after splitting or null if no split
   * was done,
   * @return the right-hand part
   */
  public CharacterData getNewText()
  {
    return newText;
  }

  /**
   * Gets the first part of the $text after splitting or null if no split
   * was done,
   * @return the first part of the $text
   */
  public Node getLeftNode()
  {
    return leftNode;
  }

  /**
   * Gets the second part of the $text after splitting or null if no split
   * was done,
   * @return the second part of the $text
   */
  public Node getRightNode()
  {
    return rightNode;
  }

  public BoundaryPoint computeTargetPosition()
  {
    if (selection != null)
    {
      return new BoundaryPoint(selection);
    }
    else
    {
      return null;
    }
  }

  /**
   * Checks if the edit operation has done something.
   */
  public boolean isSplit()
  {
    return splitDone;
  }

  /**
   * Does the splitting.
   */
  public void doEdit()
  {
    resetState();
    try // to finally reset the state
    {
      BoundaryPoint goal = getPosition();
      if (goal != null)
      {
        // The goal node is assumed to be character data; any other node type throws
        // ClassCastException.
        text = (CharacterData) goal.getNode();
        offset = goal.getNodeOffset();
        if (text != null)
        {
          parent = text.getParentNode();
          XMLEditorKit editorKit = getEditorKit();
          if (parent != null &&
              (isSilent() || !editorKit.isRestrictedNode(parent, true, CssFlagMatcher.MODIFY)))
          {
            recordSelection();
            // The goal itself is adjusted along with the selections, so its boundary follows the
            // split too.
            affectedRanges.add(goal);
            // Collapse-after always splits, even at an edge, which can produce an empty text node.
            if (getCollapseAfter())
            {
              splitText();
            }
            else if (offset <= 0)
            {
              ensureSelection();
              selection.setBefore(text);
              ensureAdjuster();
              // The mode tells the shared adjuster which case to apply; it must be set before
              // applyTo.
              mode = MODE_BEFORE;
              adjuster.applyTo(affectedRanges);
            }
            else if (offset >= text.getLength())
            {
              ensureSelection();
              selection.setAfter(text);
              ensureAdjuster();
              mode = MODE_AFTER;
              adjuster.applyTo(affectedRanges);
            }
            else
            {
              splitText();
            }
            splitDone = true;
          }
        }
      }
    }
    finally
    {
      resetStateAfterEdit();
    }
  }

  private void splitText()
  {
    ensureSelection();
    selection.setAfter(text);
    String data = text.getData();
    newText = (CharacterData)text.cloneNode(false);
    newText.setData(data.substring(offset));
    // The right part is inserted before the left text is truncated, so the adjuster still sees the
    // original text and can map offsets into newText.
    parent.insertBefore(newText, text.getNextSibling());
    ensureAdjuster();
      mode = MODE_SPLIT;
      adjuster.applyTo(affectedRanges);
    // Truncation comes after the adjustment, so positions above the split are already in newText
    // when their offsets would become out of range.
    text.setData(data.substring(0, offset));
    leftNode = text;
    rightNode = newText;
  }

  /**
   * Resets the state between states.
   */
  private void resetState()
  {
    newText = null;
    leftNode = null;
    rightNode = null;
    selection = null;
    splitDone = false;
  }

  /**
   * Clears the state after editing.
   */
  private void resetStateAfterEdit()
  {
    text = null;
    parent = null;
    if (affectedRanges != null)
    {
      affectedRanges.clear();
    }
  }

  /**
   * Records the current selection.
   */
  private void recordSelection()
  {
    if (affectedRanges == null)
    {
      affectedRanges = new ArrayList();
    }
    else
    {
      affectedRanges.clear();
    }
    // The items list is added as a single element next to goal, so the adjuster receives a mix of
    // lists and boundary points.
    List selection = getItems();
    if (selection != null)
    {
      affectedRanges.add(selection);
    }
  }

  /**
   * Ensures the existence of the position adjuster.
   */
  private void ensureAdjuster()
  {
    if (adjuster == null)
    {
      adjuster = new TextSplitAdjuster();
    }
  }

  /**
   * Ensures that the selection object exists.
   */
  private void ensureSelection()
  {
    if (selection == null)
    {
      selection = new BoundaryPoint();
    }
  }

  /**
   * Simulates the selection handling of DOM implementations.
   */
  final class TextSplitAdjuster
      extends SelectionTarget
  {

    public void applyTo(List items)
    {
      cachedIndex = -2;
      super.applyTo(items);
    }

    protected void processRange()
    {
      Node container = getContainer();
      switch (mode)
      {
        case MODE_SPLIT:
        {
          // obere Hälfte
          if (container == text)
          {
            // Selektion im alten (oberen) Teil
            int offset = getOffset();
            // Positions before the split, or at it when not anchored forward, stay in the left
            // text; the rest move into newText shifted by offset.
            if (offset <= TextSplit2.this.offset &&
                (offset != TextSplit2.this.offset || !isAnchored()))
            {
              // auf gleicher Ebene bleiben
            }
            else
            {
              // auf gleicher Ebene wechseln
              setBoundary(newText, offset - TextSplit2.this.offset);
            }
          }
          else if (container == parent)
          {
            int offset = getOffset();
            if (offset > getNodeIndex())
            {
              // einen Knoten weiter nach unten verschieben, geht ja neuer text ein
              setOffset(offset + 1);
            }
          }
          break;
        }
        case MODE_BEFORE:
        {
          if (container == text && getOffset() == 0)
          {
            // A caret at the text start becomes a parent position just before the text node.
            setBoundary(text.getParentNode(), getNodeIndex());
          }
          break;
        }
        case MODE_AFTER:
        {
          if (container == text && getOffset() == text.getLength())
          {
            // A caret at the text end becomes a parent position just after the text node.
            setBoundary(text.getParentNode(), getNodeIndex() + 1);
          }
          break;
        }
      }
    }

    private int getNodeIndex()
    {
      if (cachedIndex == -2)
      {
        cachedIndex = DomUtil.getIndex(text);
      }
      return cachedIndex;
    }

    protected boolean isAnchored()
    {
      int direction = TextSplit2.this.getDirection();
      if (direction == 0)
      {
        return super.isAnchored();
      }
      else
      {
        return (direction == 1);
      }
    }

    private int cachedIndex;
  }
  private static final int MODE_SPLIT = 0;
  private static final int MODE_BEFORE = 1;
  private static final int MODE_AFTER = 2;
  CharacterData text;
  Node parent;
  int offset;
  int mode;
  CharacterData newText;
  private Node leftNode;
  private Node rightNode;
  private BoundaryPoint selection;
  private boolean splitDone;
  ArrayList affectedRanges;
  private TextSplitAdjuster adjuster;
}
