package com.dallator.edf.container;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;

import java.util.List;

/**
 * Edit operation that splits container nodes at a list of positions.
 *
 * @see     ContainerSplit
 */

public class ContainerMultiSplit extends EditOperation
{
  /**
   * Positions are cast to BoundaryPoint and handed to ContainerSplit one by one in list order.
   */
  private List splitPositions;
  private boolean insertParagraph;
  private boolean performed;
  private XMLEditorKit activeKit;
  private ContainerSplit containerSplit;
  private BlockInsertion blockInsertion;

  /**
   * Construct a new multi container split edit operation.
   */

  public ContainerMultiSplit()
  {
    this(null);
  }

  /**
   * Construct a new multi container split edit operation on the specified
   * <code>XMLEditorKit</code>.
   *
   * @param   editorKit   the <code>XMLEditorKit</code> for this edit operation
   */

  public ContainerMultiSplit(XMLEditorKit editorKit)
  {
    super(editorKit, "Container Multi Split");
  }

  /**
   * Set the list of split positions.
   *
   * @see     #getSplitPositions
   * @see     ContainerSplit#setPosition
   */

  public void setSplitPositions(List positions)
  {
    this.splitPositions = positions;
  }

  /**
   * Get the list of split positions.
   *
   * @see     #setSplitPositions
   */

  public List getSplitPositions()
  {
    return splitPositions;
  }

  /**
   * Set whether an empty default paragraph should be inserted at the split
   * boundary of each successful split.
   *
   * @see     #getInsertParagraph
   */

  public void setInsertParagraph(boolean insertParagraph)
  {
    this.insertParagraph = insertParagraph;
  }

  /**
   * Get whether an empty default paragraph should be inserted at the split
   * boundary of each successful split.
   *
   * @see     #setInsertParagraph
   */

  public boolean getInsertParagraph()
  {
    return insertParagraph;
  }

  /**
   * Both cached sub-operations were created with the earlier kit and must be switched over with
   * it.
   */
  public void setEditorKit(XMLEditorKit editorKit)
  {
    super.setEditorKit(editorKit);
    if (containerSplit != null)
      containerSplit.setEditorKit(editorKit);
    if (blockInsertion != null)
      blockInsertion.setEditorKit(editorKit);
  }

  public boolean hasBeenPerformed()
  {
    return performed;
  }

  /**
   * Nothing is split when the kit or the position list is null; hasBeenPerformed becomes true if
   * any single split succeeded.
   */
  public void performEditOperation()
  {
    resetPerformed();
    try
    {
      activeKit = getEditorKit();
      if ((activeKit != null) && (splitPositions != null))
        splitContainers(splitPositions);
    }
    finally
    {
      clearKit();
    }
  }

  public boolean canBePerformed()
  {
    resetPerformed();
    try
    {
      activeKit = getEditorKit();
      if ((activeKit == null) || (splitPositions == null))
        return false;
      return canSplitAny(splitPositions);
    }
    finally
    {
      clearKit();
    }
  }

  /**
   * Later positions are used as given, even though earlier splits have already changed the
   * document.
   */
  private void splitContainers(List positionList)
  {
    if ((positionList == null) || positionList.isEmpty())
      return;
    ensureSplit();
    containerSplit.setBoundaryContainerList(getBoundaryContainerList());
    containerSplit.setIgnoreReadOnly(getIgnoreReadOnly());
    int count = positionList.size();
    for (int i = 0; i < count; i++)
    {
      containerSplit.setPosition((BoundaryPoint) positionList.get(i));
      containerSplit.performEditOperation();
      if (containerSplit.hasBeenPerformed())
      {
        if (insertParagraph)
        {
          ensureInsertion();
          // getSplitBoundary returns a copy, so the insertion cannot move the boundary kept inside
          // containerSplit.
          blockInsertion.setPosition(containerSplit.getSplitBoundary());
          blockInsertion.setNodeToEmptyDefaultParagraph();
          // Merging is turned off so the new empty paragraph stays separate at the split boundary.
          blockInsertion.setMerge(false);
          blockInsertion.setBoundaryContainerList(getBoundaryContainerList());
          blockInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
          blockInsertion.performEditOperation();
        }
        // Counted as performed because the split succeeded, whether or not the paragraph insertion
        // worked.
        performed = true;
      }
    }
  }

  /**
   * Unlike splitContainers it does not pass the boundary container list on, so the check can
   * differ from the actual split.
   */
  private boolean canSplitAny(List positionList)
  {
    if ((positionList == null) || positionList.isEmpty())
      return false;
    ensureSplit();
    containerSplit.setIgnoreReadOnly(getIgnoreReadOnly());
    int count = positionList.size();
    for (int i = 0; i < count; i++)
    {
      containerSplit.setPosition((BoundaryPoint) positionList.get(i));
      if (containerSplit.canBePerformed())
        return true;
    }
    return false;
  }

  private void resetPerformed()
  {
    performed = false;
  }

  private void clearKit()
  {
    activeKit = null;
  }

  private void ensureSplit()
  {
    if (containerSplit == null)
      containerSplit = new ContainerSplit(activeKit);
  }

  private void ensureInsertion()
  {
    if (blockInsertion == null)
      blockInsertion = new BlockInsertion(activeKit);
  }
}
