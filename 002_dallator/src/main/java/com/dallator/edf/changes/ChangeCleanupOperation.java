package com.dallator.edf.changes;

import com.dallator.editor.RangeFinder;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomNodeTypes;
import com.dallator.util.dom.Section;
import com.dallator.util.ObjectUtils;
import com.dallator.xml.core.view.changes.ChangeConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.ranges.Range;

/**
 * This {@link EditOperation} does cleanup the following change conflicts by performing the specified cleanup operation
 * on the specified change marker:
 * <ul>
 * <li>Remove empty changes: Changes are removed that do not contain any content.</li>
 * <li>Merge equal adjacent changes: If there are multiple adjacent changes that have the same attribute values they are
 * merged.</li>
 * </ul>
 *
 * @see  ChangeToolkit
 */
public final class ChangeCleanupOperation extends EditOperation {
  //~ Instance fields --------------------------------------------------------------------------------------------------

  // arguments

  /**
   * The single change marker set that has been specified for cleanup.
   */
  private Range singleRange;

  /**
   * The array of change marker sets that have been specified for cleanup.
   */
  private Range[] rangeArray;

  /**
   * The list of change marker sets that have been specified for cleanup.
   */
  private List itemList;

  // resources

  /**
   * The currently associated editor kit.
   */
  private XMLEditorKit activeKit;

  /**
   * The change toolkit for the currently edited editor kit.
   */
  private ChangeToolkit changeToolkit;

  /**
   * The list of change marker that are going to be processed.
   */
  private ArrayList<Section> currentGroup = new ArrayList<>();

  /**
   * The list of change marker that have been processed in the current step.
   */
  private ArrayList<Section> nextGroup = new ArrayList<>();

  /**
   * The linked internal operation which is responsible to finalize empty changes.
   */
  private ChangeDeletion emptyChangeRemover;

  /**
   * The linked internal operation which is responsible to do the merge of change markers.
   */
  private ChangeMergeOperation changeMerger;

  // transient states

  /**
   * The internal list of all sources that have been specified for the editing operation.
   */
  private ArrayList sourceList;

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /**
   * Creates a new {@link ChangeCleanupOperation} instance that is not associated to any {@link XMLEditorKit} that is to
   * be edited.
   */
  public ChangeCleanupOperation() {
    this(null);
  }

  /**
   * Creates a new {@link ChangeCleanupOperation} instance that is associated to the specified {@link XMLEditorKit}
   * that is to be edited.
   *
   * @param  editorKit  The {@link XMLEditorKit} that is to be edited by this operation.
   */
  public ChangeCleanupOperation(XMLEditorKit editorKit) {
    super(editorKit, "Change Cleanup");
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  /**
   * Specifies the change marker that is to be cleanup.
   *
   * @param  range  The change marker to be cleaned up.
   */
  public void setRange(Range range) {
    // The three sources are mutually exclusive, and each setter clears the other two. When more
    // than one is set, collectChanges checks them in the order single range, array, list.
    singleRange = range;
    rangeArray = null;
    itemList = null;
  }

  /**
   * Returns the single set of change marker specified for cleanup.
   *
   * @return  The single set of change marker.
   */
  public Range getRange() {
    return singleRange;
  }

  /**
   * Specifies the change marker to be cleanup.
   *
   * @param  ranges  The array of change marker to be cleaned up.
   */
  public void setRanges(Range[] ranges) {
    rangeArray = ranges;
    singleRange = null;
    itemList = null;
  }

  /**
   * Returns the set of change marker specified for cleanup.
   *
   * @return  The set of change marker.
   */
  public Range[] getRanges() {
    return rangeArray;
  }

  /**
   * Specifies the change marker to be cleanup.
   *
   * @param  items  The list of change marker to be cleaned up.
   */
  public void setList(List items) {
    itemList = items;
    singleRange = null;
    rangeArray = null;
  }

  /**
   * Returns the set of change marker specified for cleanup.
   *
   * @return  The set of change marker.
   */
  public List getList() {
    return itemList;
  }

  // services

  /**
   * {@inheritDoc}
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    // Inner operations that already exist are given the new kit too. Without this they would keep
    // the kit they were created with.
    super.setEditorKit(editorKit);

    if (emptyChangeRemover != null) {
      emptyChangeRemover.setEditorKit(editorKit);
    }

    if (changeMerger != null) {
      changeMerger.setEditorKit(editorKit);
    }
  }

  /**
   * Does the cleanup of all specified change marker.
   */
  @Override
  public void doEdit() {
    resetState();

    try {
      activeKit = getEditorKit();
      changeToolkit = getChangeToolkit();

      if (activeKit != null) {
        // Null when no source has been set; nothing is edited then.
        List dirtyItems = collectChanges();

        if (dirtyItems != null) {
          // The sources must be prepared before the inner operations can be created, because they
          // take the source list when they are created. Empty changes are removed before merging,
          // so they are never merge candidates.
          prepareSources();
          removeEmptyChanges(dirtyItems);
          mergeSortedChanges(dirtyItems);
        }
      }
    } finally {
      // Runs even when an inner edit throws, so the kit and toolkit are never kept between runs.
      releaseResources();
    }
  }

  /**
   * Returns the internal list of change marker that are to be edited.
   *
   * @return  The list of change marker that are to be edited.
   */
  private List collectChanges() {
    List result = null;

    // we can consider only a single range
    if (singleRange != null) {
      result = (ArrayList)changeToolkit.getChangeCollector().collect(changeToolkit.getNormalizedRange(singleRange));
    }
    // we can consider an array of ranges
    else if (rangeArray != null) {
      result = (ArrayList)changeToolkit.getChangeCollector().collect(changeToolkit.getNormalizedRanges(rangeArray));
    }
    // we can consider a list of items
    else if (itemList != null) {
      // The caller's list is used as it is and is changed in place: empty changes are removed from
      // it, and it is then sorted.
      result = itemList;
    }

    return result;
  }

  /**
   * Finalizes all empty changes from the specified list of changes and removes them from the list.
   *
   * @param  items  The list of change marker to be cleared.
   */
  private void removeEmptyChanges(List items) {
    // Going backwards means removing index i does not shift the items that have not been visited
    // yet.
    for (int i = items.size() - 1; i >= 0; i--) {
      Section item = (Section)items.get(i);

      // remove the change if it is obviously empty
      if (changeToolkit.isEmpty(item)) {
        // Taken out of the list before it is finalized, so the removed change cannot reach the
        // merge step.
        items.remove(i);

        // remove empty change
        ensureEmptyChangeRemover();
        emptyChangeRemover.setRange(item);
        emptyChangeRemover.setSilent(isSilent());
        emptyChangeRemover.doEdit();
      }
    }
  }

  /**
   * Merges all adjacent changes with same properties. The items are sorted with the comparator of the change
   * configuration and each group of items that compare equal is merged separately.
   *
   * @param  items  The list of change marker for merging.
   */
  private void mergeSortedChanges(List items) {
    int itemCount = items.size();

    if (itemCount > 0) {
      ChangeConfig changeConfig = (ChangeConfig)changeToolkit.getChangeList().getSectionConfig();
      Comparator changeComparator = changeConfig.getAuthorThenTypeComparator();

      // After sorting, changes with the same author and type sit next to each other, which lets
      // groups be found by comparing neighbours. This reorders the list.
      Collections.sort(items, changeComparator);

      // process the groups from the end of the sorted list
      for (int insertionIndex = itemCount - 1, minBound;
           insertionIndex >= 0;
           insertionIndex = (minBound - 1)) {
        // find the lower bound of the group that ends at the insertion index
        minBound = findGroupStart(items, insertionIndex, changeComparator);

        // merge the items of the group
        processGroup(items, minBound, insertionIndex, changeConfig);
      }
    }
  }

  /**
   * Indexes a block of items in the specified list that are related by some properties in the order of the specified
   * comparator.
   *
   * @param   items       The list of items.
   * @param   contentEnd  The upper bound index of the interesting block.
   * @param   comparator  The comparator that determines related items.
   *
   * @return  The lower bound index of the interesting group.
   *
   */
  private int findGroupStart(List items, int contentEnd, Comparator comparator) {
    // A group with one item, or one that reaches index 0, ends the scan. Every earlier item is
    // compared against the group's last item.
    int contentStart = contentEnd;

    if (contentEnd > 0) {
      Object item = items.get(contentEnd);

      if (comparator.compare(items.get(contentEnd - 1), item) == 0) {
        contentStart--;

        while ((contentStart > 0) && (comparator.compare(items.get(contentStart - 1), item) == 0)) {
          contentStart--;
        }
      }
    }

    return contentStart;
  }

  /**
   * Does the merging of all change marker within a group. The items of the group are merged in passes: each pass
   * collects the items that need to be checked again into 'nextGroup', which then becomes the current group, until no
   * item is left.
   *
   * @param  config  The change configuration relevant for the group.
   */
  private void processGroup(List list, int groupStart, int groupEnd, ChangeConfig config) {
    // initialize the working groups
    currentGroup.clear();
    // The two working lists are reused for every group, so both must be emptied first.
    nextGroup.clear();

    // collect all items of the group
    for (int k = groupStart; k <= groupEnd; k++) {
      currentGroup.add((Section)list.get(k));
    }

    // merge in passes until no item needs rechecking
    while (!currentGroup.isEmpty()) {
      // Each pass shrinks the group, so the loop always ends. With n items and no merge, n-1 items
      // go on; with m merges, n-m go on; a single item produces nothing. For example, 3 items that
      // never merge become 2, then 1, then 0.
      nextGroup.clear();

      // merge the current group of change marker
      // put all items that need rechecking into the next group
      mergeGroup(config);

      currentGroup.clear();

      // The two lists are swapped rather than copied, so no new list is allocated for each pass.
      ArrayList tempList = currentGroup;

      // exchange current group and next group
      currentGroup = nextGroup;
      nextGroup = tempList;
    }
  }

  /**
   * Tries to merge the last item of the current group with every other item of the group. The items that have not
   * been merged and, if any merging took place, the merged result are put into the next group.
   */
  private void mergeGroup(ChangeConfig config) {
    int itemCount = currentGroup.size();

    if (itemCount > 1) {
      // the last item is merged with the others
      Section mergee = currentGroup.get(itemCount - 1);
      // Items are compared against the growing merge result, so one pass can absorb several items
      // in a row.
      boolean merged = false;

      for (int k = itemCount - 2; k >= 0; k--) {
        Section item = currentGroup.get(k);

        if (canMergeChanges(mergee, item, config)) {
          // the shared linked internal operation that does the merging
          ensureChangeMerger();

          changeMerger.setFirstChange(mergee);
          changeMerger.setSecondChange(item);
          changeMerger.setSilent(isSilent());
          changeMerger.doEdit();

          Section mergedItem = changeMerger.getMergedChange();

          if (mergedItem != null) {
            merged = true;
            mergee = mergedItem;
          }
          // nothing has been done - keep the item for next step
          else {
            // The merger found nothing to do, so the item stays a candidate for later passes.
            nextGroup.add(item);
          }
        }
        // a change does not fit for merging - keep it for next step
        else {
          nextGroup.add(item);
        }
      }

      // if there have been any merging put the result into the next group
      if (merged) {
        // The last item of the pass goes on only when it merged at least once. It has already been
        // tested against every other item in the group.
        nextGroup.add(mergee);
      }
    }
  }

  /**
   * Returns <code>true</code> if and only if the specified changes have the same properties and they are adjacent to
   * each other.
   *
   * @param   first             The first change marker.
   * @param   second            The second change marker.
   * @param   activeConfig  The active change configuration.
   *
   * @return  <code>true</code> if and only if the both changes shall be merged.
   */
  private boolean canMergeChanges(Section first, Section second, ChangeConfig activeConfig) {
    boolean result = false;

    // first check for same properties
    if (ObjectUtils.isEqual(activeConfig.getAuthor(first), activeConfig.getAuthor(second))
        && ObjectUtils.isEqual(activeConfig.getTypeValue(first), activeConfig.getTypeValue(second))) {

      // both markers have the same properties, so check if their adjusted ranges are adjacent
      CaretRange tempFirst = changeToolkit.getNormalizedRange(
          first.toRange(
              new CaretRange(), false, false));
      // The ends are trimmed only to test adjacency. The result is used for nothing else.
      trimStartNbsp(tempFirst);
      trimEndNbsp(tempFirst);

      CaretRange tempSecond = changeToolkit.getNormalizedRange(
          second.toRange(
              new CaretRange(), false, false));
      trimStartNbsp(tempSecond);
      trimEndNbsp(tempSecond);

      // Two changes merge only when the author and type match and their trimmed ranges touch.
      result = DomNodeTypes.adjacency.isAdjacent(tempFirst, tempSecond);
    }

    return result;
  }

  /**
   * Adjusts the start of the specified range where a non-breaking space (NBSP) and paragraph breaks meet at it.
   *
   * @param  range  The range to be adjusted.
   */
  private void trimStartNbsp(Range range) {
    RangeFinder blockFinder = activeKit.getEditableElementIterator();
    InlineToolkit inlineToolkit = activeKit.getInlineToolkit();
    BlockToolkit blockToolkit = activeKit.getBlockToolkit();

    // The block right after the start point. If there is no such block, the range stays unchanged.
    CaretRange tempRange = blockFinder.expandBlockForward(range.getStartContainer(), range.getStartOffset(), null, 0, true);

    if (tempRange != null) {
      if (inlineToolkit.isNBSP(tempRange, true)) {
        CaretRange neighbor = blockFinder.expandBlockForward(tempRange.getStartContainer(), tempRange.getStartOffset(), null, 0, true);

        if (blockToolkit.isParagraphBreak(neighbor)
            && blockToolkit.isParagraphBreak(blockFinder.expandBlockBackward(range.getStartContainer(),
                range.getStartOffset(), null, 0, true))) {
          // The start sits before an NBSP that has a paragraph break on both sides. The start
          // moves past the NBSP and the break after it.
          range.setStart(neighbor.getEndContainer(), neighbor.getEndOffset());
        }
      }
      else if (blockToolkit.isParagraphBreak(tempRange)) {
        CaretRange neighbor = blockFinder.expandBlockBackward(range.getStartContainer(), range.getStartOffset(), null, 0, true);

        if (inlineToolkit.isNBSP(neighbor, true)
            && blockToolkit.isParagraphBreak(blockFinder.expandBlockBackward(neighbor.getEndContainer(),
                neighbor.getEndOffset(), null, 0, true))) {
          // The start sits before a paragraph break that follows an NBSP, which itself follows a
          // break. The start moves past that following break.
          range.setStart(tempRange.getEndContainer(), tempRange.getEndOffset());
        }
      }
    }
  }

  /**
   * Adjusts the end of the specified range where a non-breaking space (NBSP) and paragraph breaks meet at it.
   *
   * @param  range  The range to be adjusted.
   */
  private void trimEndNbsp(Range range) {
    RangeFinder blockFinder = activeKit.getEditableElementIterator();
    InlineToolkit inlineToolkit = activeKit.getInlineToolkit();
    BlockToolkit blockToolkit = activeKit.getBlockToolkit();

    // This mirrors trimStartNbsp on the end point, starting from the block just before the end.
    CaretRange tempRange = blockFinder.expandBlockBackward(range.getEndContainer(), range.getEndOffset(), null, 0, true);

    if (tempRange != null) {
      if (inlineToolkit.isNBSP(tempRange, true)) {
        CaretRange neighbor = blockFinder.expandBlockForward(tempRange.getEndContainer(), tempRange.getEndOffset(), null, 0, true);

        if (blockToolkit.isParagraphBreak(neighbor)
            && blockToolkit.isParagraphBreak(blockFinder.expandBlockForward(range.getEndContainer(),
                range.getEndOffset(), null, 0, true))) {
          range.setEnd(neighbor.getStartContainer(), neighbor.getStartOffset());
        }
      }
      else if (blockToolkit.isParagraphBreak(tempRange)) {
        CaretRange neighbor = blockFinder.expandBlockForward(range.getEndContainer(), range.getEndOffset(), null, 0, true);

        if (inlineToolkit.isNBSP(neighbor, true)
            && blockToolkit.isParagraphBreak(blockFinder.expandBlockForward(neighbor.getStartContainer(),
                neighbor.getStartOffset(), null, 0, true))) {
          range.setEnd(tempRange.getStartContainer(), tempRange.getStartOffset());
        }
      }
    }
  }

  /**
   * Resets all states of this operation to default values. This methods does not change any arguments of the operation.
   */
  private void resetState() {
    // nothing to do
  }

  /**
   * Cleans all temporary resources as the list of sources that have been specified for this operation.
   */
  private void releaseResources() {
    activeKit = null;
    changeToolkit = null;

    if (sourceList != null) {
      // The inner operations still hold this same list object. It is emptied, not replaced.
      sourceList.clear();
    }
  }

  /**
   * Creates and prepares the internal list of sources that have been specified for the editing operation.
   */
  private void prepareSources() {
    // prepare the helper array for sources
    if (sourceList == null) {
      sourceList = new ArrayList();
    } else {
      sourceList.clear();
    }

    // add sources
    List items = getItems();

    if (items != null) {
      // The list is refilled in place because the inner operations keep a reference to it from
      // when they were created.
      sourceList.add(items);
    }

    // add the ranges
    if (singleRange != null) {
      sourceList.add(singleRange);
    }

    if (rangeArray != null) {
      sourceList.add(rangeArray);
    }
  }

  /**
   * Creates if necessary the internal operation that is responsible to do the finalizing of empty changes.
   */
  private void ensureEmptyChangeRemover() {
    if (emptyChangeRemover == null) {
      // Created once, with the kit active at that moment. Later kit changes reach it only through
      // setEditorKit.
      emptyChangeRemover = new ChangeDeletion(activeKit);

      // set the list of sources for the inner operation
      emptyChangeRemover.setItems(sourceList);
    }
  }

  /**
   * Creates if necessary the internal operation that is responsible to do the fusion of adjacent changes.
   */
  private void ensureChangeMerger() {
    if (changeMerger == null) {
      changeMerger = new ChangeMergeOperation(activeKit);

      // set the list of sources for the inner operation
      changeMerger.setItems(sourceList);
    }
  }
}
