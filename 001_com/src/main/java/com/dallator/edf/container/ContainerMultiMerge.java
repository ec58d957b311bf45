/*
 * Merges a chain of container nodes pairwise by driving one reusable ContainerMerge. The nodes
 * come from an explicit list, or are collected by the container toolkit from one range or from an
 * array of ranges. performEditOperation and canBePerformed both pick the source, then hand the
 * node list to mergeContainers or canMergeAny. Those copy this operation's boundary list,
 * read-only, merge-always and preserve-first settings onto the child before walking the nodes. The
 * editor kit sits in activeKit only for the length of one call, and the child merge is created
 * lazily from it.
 */
package com.dallator.edf.container;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Edit operation that merges a list or range or list of ranges of container
 * nodes.
 *
 * @see     ContainerMerge
 */

public class ContainerMultiMerge extends EditOperation
{
  /**
   * After any setter call only one of list, range and rangeList is non-null, because each setter
   * clears the other two.
   */
  private List list;
  private Range range;
  private Range[] rangeList;
  /**
   * Sets the walking direction in mergeContainers: true anchors on the first node and walks
   * forward, false anchors on the last node and walks backward.
   */
  private boolean preserveFirst = true;
  private boolean mergeAlways;
  private boolean performed;
  private XMLEditorKit activeKit;
  private ContainerMerge containerMerge;
  /**
   * Created once and passed to the toolkit on every range-based call; this class never clears it
   * itself.
   */
  private ArrayList collectedContainers;

  /**
   * Construct a new multi container merge edit operation.
   */

  public ContainerMultiMerge()
  {
    this(null);
  }

  /**
   * Construct a new multi container merge edit operation on the specified
   * <code>XMLEditorKit</code>.
   *
   * @param   editorKit   the <code>XMLEditorKit</code> for this edit operation
   */

  public ContainerMultiMerge(XMLEditorKit editorKit)
  {
    super(editorKit, "Container Merge");
  }

  /**
   * Set the list of container nodes to merge.
   */

  public void setList(List containerList)
  {
    this.range = null;
    this.rangeList = null;
    this.list = containerList;
  }

  /**
   * Get the list of container nodes to merge.
   */

  public List getList()
  {
    return list;
  }

  /**
   * Set the range of container nodes to merge.
   */

  public void setRange(Range containerRange)
  {
    this.list = null;
    this.rangeList = null;
    this.range = containerRange;
  }

  /**
   * Get the range of container nodes to merge.
   */

  public Range getRange()
  {
    return range;
  }

  /**
   * Set the list of ranges of container nodes to merge.
   */

  public void setRangeList(Range[] containerRangeList)
  {
    this.list = null;
    this.range = null;
    this.rangeList = containerRangeList;
  }

  /**
   * Get the list of ranges of container nodes to merge.
   */

  public Range[] getRangeList()
  {
    return rangeList;
  }

  public void setPreserveFirst(boolean preserve)
  {
    preserveFirst = preserve;
  }

  public boolean isPreserveFirst()
  {
    return preserveFirst;
  }

  public void setMergeAlways(boolean merge)
  {
    mergeAlways = merge;
  }

  public boolean isMergeAlways()
  {
    return mergeAlways;
  }

  public void setEditorKit(XMLEditorKit editorKit)
  {
    super.setEditorKit(editorKit);
    // Keeps an existing child merge on the same kit; before the first call the child is still null
    // and takes its kit when ensureMerge creates it.
    if (containerMerge != null)
      containerMerge.setEditorKit(editorKit);
  }

  public boolean hasBeenPerformed()
  {
    return performed;
  }

  public void performEditOperation()
  {
    // Clearing first makes hasBeenPerformed describe only this call; it stays false when no kit or
    // source is set, or when no pair merges.
    resetPerformed();
    try
    {
      activeKit = getEditorKit();
      if (activeKit != null)
      {
        // An explicit list takes priority over a range, and a range over a range array.
        if (list != null)
          mergeContainers(list);
        else if (range != null)
        {
          ensureCollected();
          getContainerToolkit().collectContainer(range, collectedContainers, true);
          mergeContainers(collectedContainers);
        }
        else if (rangeList != null)
        {
          ensureCollected();
          getContainerToolkit().collectContainer(rangeList, collectedContainers, true);
          mergeContainers(collectedContainers);
        }
      }
    }
    finally
    {
      clearKit();
    }
  }

  public boolean canBePerformed()
  {
    // Because this also resets performed, a check run after a merge makes hasBeenPerformed return
    // false.
    resetPerformed();
    try
    {
      activeKit = getEditorKit();
      if (activeKit == null)
        return false;
      if (list != null)
        return canMergeAny(list);
      else if (range != null)
      {
        ensureCollected();
        getContainerToolkit().collectContainer(range, collectedContainers, true);
        return canMergeAny(collectedContainers);
      }
      else if (rangeList != null)
      {
        ensureCollected();
        getContainerToolkit().collectContainer(rangeList, collectedContainers, true);
        return canMergeAny(collectedContainers);
      }
      else
        return false;
    }
    finally
    {
      clearKit();
    }
  }

  private void mergeContainers(List containerList)
  {
    if ((containerList == null) || containerList.isEmpty())
      return;
    ensureMerge();
    containerMerge.setBoundaryContainerList(getBoundaryContainerList());
    containerMerge.setIgnoreReadOnly(getIgnoreReadOnly());
    containerMerge.setMergeAlways(mergeAlways);
    containerMerge.setPreserveFirst(preserveFirst);
    int count = containerList.size();
    // For [A, B, C] with preserveFirst, A+B is tried first. If it merges, the anchor stays and A+C
    // is tried next; if it does not, the child's second container (B) becomes the first and B+C is
    // tried. A one-node list runs no iteration and merges nothing.
    if (preserveFirst)
    {
      containerMerge.setFirstContainer((Node) containerList.get(0));
      for (int i = 1; i < count; i++)
      {
        containerMerge.setSecondContainer((Node) containerList.get(i));
        containerMerge.performEditOperation();
        if (containerMerge.hasBeenPerformed())
          performed = true;
        else
          containerMerge.setFirstContainer(containerMerge.getSecondContainer());
      }
    }
    else
    {
      // Mirror walk from the end: for [A, B, C] it tries B+C, then A+C after a success or A+B
      // after a failure, so the last node is the anchor.
      containerMerge.setSecondContainer((Node) containerList.get(count - 1));
      for (int i = count - 2; i >= 0; i--)
      {
        containerMerge.setFirstContainer((Node) containerList.get(i));
        containerMerge.performEditOperation();
        if (containerMerge.hasBeenPerformed())
          performed = true;
        else
          containerMerge.setSecondContainer(containerMerge.getFirstContainer());
      }
    }
  }

  /**
   * Walks pairs in the same order as mergeContainers but stops at the first pair the child reports
   * as mergeable, without changing the document; fewer than two nodes yields false.
   */
  private boolean canMergeAny(List containerList)
  {
    if ((containerList == null) || containerList.isEmpty())
      return false;
    ensureMerge();
    containerMerge.setBoundaryContainerList(getBoundaryContainerList());
    containerMerge.setIgnoreReadOnly(getIgnoreReadOnly());
    containerMerge.setMergeAlways(mergeAlways);
    containerMerge.setPreserveFirst(preserveFirst);
    int count = containerList.size();
    if (preserveFirst)
    {
      containerMerge.setFirstContainer((Node) containerList.get(0));
      for (int i = 1; i < count; i++)
      {
        containerMerge.setSecondContainer((Node) containerList.get(i));
        if (containerMerge.canBePerformed())
          return true;
        containerMerge.setFirstContainer(containerMerge.getSecondContainer());
      }
    }
    else
    {
      containerMerge.setSecondContainer((Node) containerList.get(count - 1));
      for (int i = count - 2; i >= 0; i--)
      {
        containerMerge.setFirstContainer((Node) containerList.get(i));
        if (containerMerge.canBePerformed())
          return true;
        containerMerge.setSecondContainer(containerMerge.getFirstContainer());
      }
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

  private void ensureMerge()
  {
    // Needs activeKit to be set, so it is only reached from inside performEditOperation or
    // canBePerformed.
    if (containerMerge == null)
      containerMerge = new ContainerMerge(activeKit);
  }

  private void ensureCollected()
  {
    if (collectedContainers == null)
      collectedContainers = new ArrayList();
  }
}
