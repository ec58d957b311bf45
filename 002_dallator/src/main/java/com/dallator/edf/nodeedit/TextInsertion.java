package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.edf.editop.SelectionTarget;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * The Class <code>TextInsertion</code> implements a position-oriented edit operation
 * that inserts text to a node.
 */
public class TextInsertion
    extends PositionedEditOperation
{

  /**
   * Instantiates a new <code>TextInsertion</code> object without an $editor
   * kit.
   */
  public TextInsertion()
  {
    this(null);
  }

  /**
   * Instantiates a new <code>TextInsertion</code> object for the given $editor
   * kit.
   * @param editorKit the $editor kit knowing the used DOM implementation
   */
  public TextInsertion(XMLEditorKit editorKit)
  {
    super(editorKit, "Text Insertion");
  }

  /**
   * Sets the text to be inserted.
   * @param insertedText the text to insert
   */
  public void setInsertedText(String insertedText)
  {
    this.insertedText = insertedText;
  }

  /**
   * Gets the text to be inserted.
   * @return the text to insert
   */
  public String getInsertedText()
  {
    return insertedText;
  }

  /**
   * Checks if the edit operation has inserted something.
   */
  public boolean isInsertDone()
  {
    return insertDone;
  }

  public CaretRange computeBlockRange()
  {
    if (selection != null)
    {
      return new CaretRange(selection);
    }
    else
    {
      return null;
    }
  }

  /**
   * Inserts the text.
   */
  public void doEdit()
  {
    resetState();
    try
    {
      BoundaryPoint goal = getPositionValue();
      // A null or empty text and an invalid goal leave the document unchanged and insertDone
      // false.
      if (goal != null && goal.isValid() && insertedText != null)
      {
        text = goal.getNode();
        if (text instanceof CharacterData)
        {
          offset = goal.getNodeOffset();
          length = insertedText.length();
          // The offset must lie within the current text, with both ends allowed.
          if (offset >= 0 && offset <= text.getNodeValue().length() && length > 0)
          {
            XMLEditorKit editorKit = getEditorKit();
            // The restriction check is applied to the text node's parent.
            if (isSilent() || !editorKit.isRestrictedNode(text.getParentNode(), true, CssFlagMatcher.MODIFY))
            {
              // Adjust before inserting, so positions are compared with the unmodified offsets.
              ensureAdjuster();
              adjuster.applyTo(getItems());
              ((CharacterData)text).insertData(offset, insertedText);
              ensureSelection();
              // The resulting selection spans exactly the inserted text.
              selection.setStart(text, offset);
              selection.setEnd(text, offset + length);
              insertDone = true;
            }
          }
        }
      }
    }
    finally
    {
      clearState();
    }
  }

  /**
   * Resets the state between states.
   */
  private void resetState()
  {
    selection = null;
    insertDone = false;
  }

  /**
   * Clears the state after inserting.
   */
  private void clearState()
  {
    text = null;
  }

  /**
   * Ensures the existence of the position adjuster.
   */
  private void ensureAdjuster()
  {
    if (adjuster == null)
    {
      adjuster = new TextInsertionAdjuster();
    }
  }

  /**
   * Ensures that the selection object exists.
   */
  private void ensureSelection()
  {
    if (selection == null)
    {
      selection = new CaretRange();
    }
  }

  /**
   * Simulates the selection handling of DOM implementations.
   */
  final class TextInsertionAdjuster
      extends SelectionTarget
  {
    protected void processRange()
    {
      Node container = getContainer();
      if (container == text)
      {
        int tmpoffset = getOffset();
        // Positions after the insertion point, or at it when anchored forward, shift by the
        // inserted length: offset 4, insert 3 at 4, anchored, gives 7.
        if (tmpoffset > offset || tmpoffset == offset && isAnchored())
        {
          setOffset(tmpoffset + length);
        }
      }
    }

    protected boolean isAnchored()
    {
      int direction = TextInsertion.this.getPositionDirection();
      if (direction == 0)
      {
        return super.isAnchored();
      }
      else
      {
        return (direction == 1);
      }
    }
  }
  private String insertedText;
  Node text;
  int offset;
  int length;
  private CaretRange selection;
  private boolean insertDone;
  private TextInsertionAdjuster adjuster;
}
