package com.dallator.edf.container;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Edit operation that deletes a list or a range or a list of ranges of container nodes.
 *
 * @see     ContainerDeletion
 */

public class ContainerMultiDeletion extends EditOperation
{
  /**
   * Only one of list, range and rangeList is non-null at a time; each setter clears the other two,
   * and performEditOperation checks them in that order.
   */
  private List list;
  private Range range;
  private Range[] rangeList;
  private boolean performed;
  private XMLEditorKit activeKit;
  private ContainerDeletion containerDeletion;
  /**
   * Reused across calls and filled by collectContainer for the range and range-list cases; it is
   * never cleared here.
   */
  private ArrayList collectedContainers;

  /**
   * Construct a new multi container deletion edit operation.
   */

  public ContainerMultiDeletion()
  {
    this(null);
  }

  /**
   * Construct a new multi container deletion edit operation on the specified
   * <code>XMLEditorKit</code>.
   *
   * @param   editorKit   the <code>XMLEditorKit</code> for this edit operation
   */

  public ContainerMultiDeletion(XMLEditorKit editorKit)
  {
    super(editorKit, "Container Multi Deletion");
  }

  /**
   * Set the list of container nodes to delete.
   */

  public void setList(List containerList)
  {
    this.range = null;
    this.rangeList = null;
    this.list = containerList;
  }

  /**
   * Get the list of container nodes to delete.
   */

  public List getList()
  {
    return list;
  }

  /**
   * Set the range of container nodes to delete.
   */

  public void setRange(Range containerRange)
  {
    this.list = null;
    this.rangeList = null;
    this.range = containerRange;
  }

  /**
   * Get the range of container nodes to delete.
   */

  public Range getRange()
  {
    return range;
  }

  /**
   * Set the list of ranges of container nodes to delete.
   */

  public void setRangeList(Range[] containerRangeList)
  {
    this.list = null;
    this.range = null;
    this.rangeList = containerRangeList;
  }

  /**
   * Get the list of ranges of container nodes to delete.
   */

  public Range[] getRangeList()
  {
    return rangeList;
  }

  /**
   * The cached ContainerDeletion was built with the earlier kit, so it has to follow any kit
   * change or it would act on the old editor.
   */
  public void setEditorKit(XMLEditorKit editorKit)
  {
    super.setEditorKit(editorKit);
    if (containerDeletion != null)
      containerDeletion.setEditorKit(editorKit);
  }

  public boolean hasBeenPerformed()
  {
    return performed;
  }

  /**
   * Deletes each container on its own with one shared ContainerDeletion; hasBeenPerformed becomes
   * true if at least one deletion succeeded, even when others failed.
   */
  public void performEditOperation()
  {
    // Reset before anything else so a missing kit or empty input reports "not performed" and not
    // the result of an earlier run.
    resetPerformed();
    try
    {
      activeKit = getEditorKit();
      if (activeKit != null)
      {
        if (list != null)
          deleteContainers(list);
        else if (range != null)
        {
          ensureCollected();
          getContainerToolkit().collectContainer(range, collectedContainers, true);
          deleteContainers(collectedContainers);
        }
        else if (rangeList != null)
        {
          ensureCollected();
          getContainerToolkit().collectContainer(rangeList, collectedContainers, true);
          deleteContainers(collectedContainers);
        }
      }
    }
    finally
    {
      // activeKit only lives for the call, so a later kit change is not shadowed by a stale
      // reference.
      clearKit();
    }
  }

  /**
   * Resets performed as a side effect, so calling this after performEditOperation clears the
   * earlier result.
   */
  public boolean canBePerformed()
  {
    resetPerformed();
    try
    {
      activeKit = getEditorKit();
      if (activeKit == null)
        return false;
      if (list != null)
        return canDeleteAny(list);
      else if (range != null)
      {
        ensureCollected();
        getContainerToolkit().collectContainer(range, collectedContainers, true);
        return canDeleteAny(collectedContainers);
      }
      else if (rangeList != null)
      {
        ensureCollected();
        getContainerToolkit().collectContainer(rangeList, collectedContainers, true);
        return canDeleteAny(collectedContainers);
      }
      else
        return false;
    }
    finally
    {
      clearKit();
    }
  }

  /**
   * Boundary list and read-only flag are copied from this operation before every batch, so the
   * inner deletion always uses current settings.
   */
  private void deleteContainers(List containerList)
  {
    if ((containerList == null) || containerList.isEmpty())
      return;
    ensureDeletion();
    containerDeletion.setBoundaryContainerList(getBoundaryContainerList());
    containerDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
    int count = containerList.size();
    for (int i = 0; i < count; i++)
    {
      containerDeletion.setContainer((Node) containerList.get(i));
      containerDeletion.performEditOperation();
      if (containerDeletion.hasBeenPerformed())
        performed = true;
    }
  }

  /**
   * True as soon as one container can be deleted; an empty or null list gives false.
   */
  private boolean canDeleteAny(List containerList)
  {
    if ((containerList == null) || containerList.isEmpty())
      return false;
    ensureDeletion();
    containerDeletion.setBoundaryContainerList(getBoundaryContainerList());
    containerDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
    int count = containerList.size();
    for (int i = 0; i < count; i++)
    {
      containerDeletion.setContainer((Node) containerList.get(i));
      if (containerDeletion.canBePerformed())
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

  /**
   * Created lazily with activeKit, so it must only be called while performEditOperation or
   * canBePerformed has the kit set.
   */
  private void ensureDeletion()
  {
    if (containerDeletion == null)
      containerDeletion = new ContainerDeletion(activeKit);
  }

  private void ensureCollected()
  {
    if (collectedContainers == null)
      collectedContainers = new ArrayList();
  }
}
