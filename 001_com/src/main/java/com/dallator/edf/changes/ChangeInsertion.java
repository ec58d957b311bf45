/*
 * Applies a tracked change of a given type to one range or to each range of a list in an XML
 * document. For each range, it normalizes the range and collects the existing change sections it
 * overlaps. Depending on author and type, it splits those sections at the range boundaries and
 * queues them for finalization. When a recorder is present, it then creates new start and end
 * marker nodes, stretches the single matching change of the same type and author, or merges
 * several such changes into the first. The queued finalizations run last. Runtime fields are set
 * at the start of performEditOperation and reset in a finally block, and lazily created helper
 * operations share the boundaryContainers list, into which points and ranges are added before a
 * helper runs and removed afterwards.
 */
package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeLocation;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.MarkMatcher;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Edit operation configured through setRange or setRangeList and setType. Fields under persistent
 * state keep their values between runs, while fields under runtime state live only during one
 * performEditOperation call.
 */
public final class ChangeInsertion extends EditOperation
{
  // AUXILIARIES:

  private static final BoundaryRelation iterateRelation = new BoundaryRelation(
    2,
    4,
    0,
    0);

  // PERSISTENT STATE:

  private Range range;
  /**
   * Exclusive with range: each setter clears the other field, so a run handles either the single
   * range or every element of this array.
   */
  private Range[] rangeList;

  /**
   * Compared against the strings ro-edf-insertion, ro-edf-deletion and ro-edf-change by the
   * collectors; when null, performEditOperation returns before any edit.
   */
  private String type;
  /**
   * When true, adjustChange refreshes the date of the matching change even if the range lies
   * wholly inside it.
   */
  private boolean updateAlways;

  // RUNTIME-STATE:

  private XMLEditorKit activeKit;

  private ChangeToolkit changeToolkit;
  private ChangeList changeList;
  private ChangeConfig changeConfig;
  /**
   * Taken from determineRecorder on each run; when null, the author, initials and date are null
   * and applyEdit skips applySameChange.
   */
  private Recorder recorder2;

  /**
   * Handed to every helper through setBoundaryContainerList, so all helpers see the same list
   * object; it holds boundary lists, ranges, range arrays and points.
   */
  private ArrayList boundaryContainers;
  /**
   * Filled by resolveOverlap, then consumed and emptied by applyFinalizations after each range.
   */
  private ArrayList finalizations;
  private DateFormat dateFormat;

  // EDIT-OPERATIONS:

  private ChangeSplit changeSplit;
  /**
   * Helpers are built on first use with the kit active at that moment and then reused;
   * setEditorKit passes a new kit to those already built.
   */
  private NodeInsertion nodeInsertion;
  private ChildDeletion childDeletion;
  private ChangeDeletion changeDeletion;
  private ChangeFinalization changeFinalization;

  // CONSTRUCTION:

  public ChangeInsertion()
  { this(null); }

  public ChangeInsertion(XMLEditorKit kit)
  { super(kit, "Change Insertion"); }

  // ACCESSORS:

  public void setRange(Range range)
  { this.range = range; this.rangeList = null; }

  public Range getRange()
  { return range; }

  public void setRangeList(Range[] rangeList)
  { this.rangeList = rangeList; this.range = null;}

  public Range[] getRangeList()
  { return rangeList; }

  public void setType(String type)
  { this.type = type; }

  public String getType()
  { return type; }

  public void setUpdateAlways(boolean updateAlways)
  { this.updateAlways = updateAlways; }

  public boolean isUpdateAlways()
  { return updateAlways; }

  public void setEditorKit(XMLEditorKit kit)
  {
    // Forwarding keeps existing helpers from still holding the kit they were created with.
    super.setEditorKit(kit);
    if (changeSplit != null) changeSplit.setEditorKit(kit);
    if (nodeInsertion != null) nodeInsertion.setEditorKit(kit);
    if (childDeletion != null) childDeletion.setEditorKit(kit);
    if (changeDeletion != null) changeDeletion.setEditorKit(kit);
    if (changeFinalization != null) changeFinalization.setEditorKit(kit);
  }

  // EDIT-OPERATION:

  public void performEditOperation()
  {
    beginEdit();
    // The finally block resets the runtime fields even when a helper throws or the early return
    // for a missing change list or type is taken.
    try {
      activeKit = getEditorKit();
      changeToolkit = activeKit.getChangeToolkit();
      changeList = changeToolkit.getChangeList();
      if (changeList == null || type == null) return;
      changeConfig = changeList.getChangeConfig();
      recorder2 = determineRecorder();
      String author = currentAuthor();
      if (range != null) applyEdit(range, author);
      else if (rangeList != null) {
        // Each range of the list is a separate applyEdit pass, so finalizations are run after each
        // range, not once at the end.
        for (int i = 0; i < rangeList.length; i++)
          applyEdit(rangeList[i], author);
      }
    }
    finally { clearState(); }
  }

  // IMPLEMENTATION:

  private void applyEdit(Range range, String author)
  {
    // Overlaps are resolved on the normalized range. The same-change step uses the normalized
    // range to find matches and the original range to place markers. Finalizations come last, so
    // every split queued by resolveOverlap has already happened.
    BoundaryContainer normalizedRange = changeToolkit.getNormalizedRange(range);
    // Runs before any helper is created, so boundaryContainers exists by the time an ensure method
    // passes it on.
    collectBoundaries();
    processRange(normalizedRange, author);
    if (recorder2 != null) applySameChange(normalizedRange, range, author);
    applyFinalizations();
  }

  private void processRange(Range range, String author)
  {
    // All overlapping sections are gathered before any of them is split, so the DOM is not changed
    // while changeList.iterate is running.
    List finalizations = collectFinalizations(range, author);
    if (finalizations != null) {
      int count = finalizations.size();
      for (int i = 0; i < count; i++) {
        Finalization finalization = (Finalization)finalizations.get(i);
        resolveOverlap(finalization.section, finalization.mode, author, range);
      }
    }
  }

  private List collectFinalizations(Range range, String author)
  {
    FinalizationCollector collector =
      new FinalizationCollector(changeConfig, type, author);
    // The collector's matches returns false for every section and only records results. getChanges
    // yields null when nothing was recorded.
    changeList.iterate(range, collector, false,
      RangeLocation.BEFORE_AFTER, iterateRelation);
    return collector.getChanges();
  }

  /**
   * Cuts section down to its overlap with range and queues the overlapping part with mode. If the
   * intersection shares both ends with the section, the whole section is queued. If it shares only
   * the start, the section is split at the intersection end. If it shares only the end, the split
   * is at the intersection start. If it shares neither, the section is split twice. With no
   * intersection, nothing happens.
   */
  private void resolveOverlap(NodeRange section, int mode, String author,
    Range range)
  {
    Range sectionRange = section.applyToRange(new BoundaryContainer(), false, false);
    Range interSectionRange = intersectionOf(sectionRange, range);
    if (interSectionRange != null) {
      if (interSectionRange.getStartContainer() == sectionRange.getStartContainer() &&
          interSectionRange.getStartOffset() == sectionRange.getStartOffset()) {
        if (interSectionRange.getEndContainer() == sectionRange.getEndContainer() &&
            interSectionRange.getEndOffset() == sectionRange.getEndOffset()) {
          ensureFinalizations();
          finalizations.add(new Finalization(section, mode));
        }
        else {
          // The range sits in the shared list only for the duration of the split.
          boundaryContainers.add(range);
          ensureChangeSplit();
          changeSplit.setChange(section);
          changeSplit.setPosition(interSectionRange.getEndContainer(),
            interSectionRange.getEndOffset());
          changeSplit.setInsertAfter(false);
          changeSplit.performEditOperation();
          SystemToolkit.removeObject(boundaryContainers, range);
          NodeRange newChange = changeSplit.getNewChange();
          if (newChange != null) {
            ensureFinalizations();
            finalizations.add(new Finalization(newChange, mode));
          }
        }
      }
      else if (interSectionRange.getEndContainer() == sectionRange.getEndContainer() &&
               interSectionRange.getEndOffset() == sectionRange.getEndOffset()) {
        boundaryContainers.add(range);
        ensureChangeSplit();
        changeSplit.setChange(section);
        changeSplit.setPosition(interSectionRange.getStartContainer(),
          interSectionRange.getStartOffset());
        changeSplit.setInsertAfter(true);
        changeSplit.performEditOperation();
        SystemToolkit.removeObject(boundaryContainers, range);
        NodeRange newChange = changeSplit.getNewChange();
        if (newChange != null) {
          ensureFinalizations();
          finalizations.add(new Finalization(newChange, mode));
        }
      }
      else {
        // The intersection is tracked too, because its end point is used for the second split
        // after the first one has already edited the DOM.
        boundaryContainers.add(range);
        boundaryContainers.add(interSectionRange);
        ensureChangeSplit();
        changeSplit.setChange(section);
        changeSplit.setPosition(interSectionRange.getStartContainer(),
          interSectionRange.getStartOffset());
        changeSplit.setInsertAfter(true);
        changeSplit.performEditOperation();
        // The second split works on the piece reported by the first split, not on the original
        // section.
        changeSplit.setChange(changeSplit.getNewChange());
        changeSplit.setPosition(interSectionRange.getEndContainer(),
          interSectionRange.getEndOffset());
        changeSplit.setInsertAfter(false);
        changeSplit.performEditOperation();
        SystemToolkit.removeObject(boundaryContainers, range);
        SystemToolkit.removeObject(boundaryContainers, interSectionRange);
        NodeRange newChange = changeSplit.getNewChange();
        if (newChange != null) {
          ensureFinalizations();
          finalizations.add(new Finalization(newChange, mode));
        }
      }
    }
  }

  /**
   * Returns null when the ranges do not intersect, when no start or end can be found, or when the
   * end is not after the start, so an empty intersection is never produced.
   */
  private BoundaryContainer intersectionOf(Range range1, Range range2)
  {
    if (RangeToolkit.intersects(range1, range2)) {
      BoundaryPoint start = startBoundaryFor(range1, range2);
      if (start != null) {
        BoundaryPoint end = endBoundaryFor(range1, range2);
        if (end != null && end.compareTo(start) > 0)
          return new BoundaryContainer(start, end);
      }
    }
    return null;
  }

  /**
   * If range1 starts at or after range2, range1's start is used. Otherwise it takes the first
   * element after range2's start, limited by range1's end, then the element just before that, and
   * returns that element's end. A null result means no element follows range2's start within
   * range1.
   */
  private BoundaryPoint startBoundaryFor(Range range1, Range range2)
  {
    if (BoundaryPoint.compareBoundaryPoints(range1.getStartContainer(), range1.getStartOffset(),
      range2.getStartContainer(), range2.getStartOffset()) >= 0)
      return BoundaryPoint.create(range1, true);
    BoundaryContainer found = changeToolkit.getNextElement(
      range2.getStartContainer(), range2.getStartOffset(),
      range1.getEndContainer(), range1.getEndOffset());
    if (found != null) {
      BoundaryContainer nbsp = changeToolkit.getPreviousElement(
        found.getStartContainer(), found.getStartOffset(),
        range1.getStartContainer(), range1.getStartOffset());
      if (nbsp != null) {
        // When the element before the found one is an NBSP skippable next to a paragraph break, it
        // steps one element further back. If nothing lies there, it falls back to range1's start.
        if (isSkippableBreak(found, nbsp, true)) {
          BoundaryContainer previous = changeToolkit.getPreviousElement(
            nbsp.getStartContainer(), nbsp.getStartOffset(),
            range1.getStartContainer(), range1.getStartOffset());
          if (previous != null) return previous.getEndBoundaryPoint();
          else return BoundaryPoint.create(range1, true);
        }
        else return nbsp.getEndBoundaryPoint();
      }
      else return BoundaryPoint.create(range1, true);
    }
    else return null;
  }

  /**
   * Mirror of startBoundaryFor. If range2 ends at or after range1, range1's end is used. Otherwise
   * it takes the last element before range2's end and the element after it, and returns that
   * element's start, skipping over a qualifying NBSP in the same way.
   */
  private BoundaryPoint endBoundaryFor(Range range1, Range range2)
  {
    if (BoundaryPoint.compareBoundaryPoints(range2.getEndContainer(), range2.getEndOffset(),
      range1.getEndContainer(), range1.getEndOffset()) >= 0)
      return BoundaryPoint.create(range1, false);
    BoundaryContainer found = changeToolkit.getPreviousElement(
      range2.getEndContainer(), range2.getEndOffset(),
      range1.getStartContainer(), range1.getStartOffset());
    if (found != null) {
      BoundaryContainer nbsp = changeToolkit.getNextElement(
        found.getEndContainer(), found.getEndOffset(),
        range1.getEndContainer(), range1.getEndOffset());
      if (nbsp != null) {
        if (isSkippableBreak(found, nbsp, false)) {
          BoundaryContainer next = changeToolkit.getNextElement(
            nbsp.getEndContainer(), nbsp.getEndOffset(),
            range1.getEndContainer(), range1.getEndOffset());
          if (next != null) return next.getStartBoundaryPoint();
          else return BoundaryPoint.create(range1, false);
        }
        else return nbsp.getStartBoundaryPoint();
      }
      else return BoundaryPoint.create(range1, false);
    }
    else return null;
  }

  // an NBSP next to a paragraph break that stands alone in its paragraph
  private boolean isSkippableBreak(BoundaryContainer paragraphBreak,
    BoundaryContainer nbsp, boolean toBeginning)
  {
    if (activeKit.getInlineToolkit().isNBSP(nbsp)) {
      BlockToolkit blockToolkit = activeKit.getBlockToolkit();
      if (blockToolkit.isParagraphBreak(paragraphBreak)) {
        if (toBeginning) {
          BoundaryContainer previous = changeToolkit.getPreviousElement(
            nbsp.getStartContainer(), nbsp.getStartOffset(), null, 0);
          // The search toward the beginning has no limit, so for the sequence break, NBSP, break,
          // this yields true, and an NBSP at the very start of the document before a break also
          // counts.
          return previous == null || blockToolkit.isParagraphBreak(previous);
        }
        else {
          BoundaryContainer next = changeToolkit.getNextElement(
            nbsp.getEndContainer(), nbsp.getEndOffset(), null, 0);
          // Same test looking forward, from the NBSP's end.
          return next == null || blockToolkit.isParagraphBreak(next);
        }

      }
    }
    return false;
  }

  /**
   * Finds changes of this type and author touching the normalized range. With none, new markers
   * are placed around the original range. With one, that change is stretched. With several, they
   * are merged into the first one collected.
   */
  private void applySameChange(Range normalizedRange, Range range, String author)
  {
    SameChangeCollector collector =
      new SameChangeCollector(changeConfig, type, author);
    changeList.iterate(normalizedRange, collector, false,
      RangeLocation.BEFORE_AFTER, iterateRelation);
    ArrayList results = collector.getChanges();
    if (results == null) createChange2(author, range);
    else if (results.size() == 1) {
      adjustChange(firstChange(results), range);
    }
    else mergeChanges(firstChange(results), latestChange(results), results, range);
  }

  private void createChange2(String author, Range range)
  {
    if (RangeToolkit.getOwnerDocument(range) == null) return;
      // we need a valid owner document for being able to perform DOM operations
    NodeRange newChange = changeList.getChangeFactory().createChange(
      author, currentInitials(), formattedDate(), type);
    // A null result from the factory inserts nothing. Otherwise, the start marker goes in at the
    // range start before the end marker goes in at the range end, each with its own adjustment
    // direction.
    if (newChange != null) {
      ensureNodeInsertion();
      nodeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
      nodeInsertion.setPosition(range.getStartContainer(), range.getStartOffset());
      nodeInsertion.setNode(newChange.getStart());
      nodeInsertion.setAdjustmentDirection(2);
      nodeInsertion.performEditOperation();
      nodeInsertion.setPosition(range.getEndContainer(), range.getEndOffset());
      nodeInsertion.setNode(newChange.getEnd());
      nodeInsertion.setAdjustmentDirection(1);
      nodeInsertion.performEditOperation();
    }
  }

  /**
   * Grows the single matching change to cover the range. A positive comparison0 moves its start
   * marker to the range start, and a positive comparison1 moves its end marker to the range end.
   * For example, a change at 5..9 and a range at 3..12 in one text node become one change at
   * 3..12. A result of -32768 from either comparison aborts the method with no edit.
   */
  private void adjustChange(NodeRange first, Range range)
  {
    if (first == null) return;
    Range firstRange = first.applyToRange(new BoundaryContainer(), false, false);
    short comparison0 = BoundaryPoint.compareBoundaryPoints(
      firstRange.getStartContainer(), firstRange.getStartOffset(),
      range.getStartContainer(), range.getStartOffset());
    if (comparison0 == -32768) return;
    short comparison1 = BoundaryPoint.compareBoundaryPoints(
      range.getEndContainer(), range.getEndOffset(),
      firstRange.getEndContainer(), firstRange.getEndOffset());
    if (comparison1 == -32768) return;
    if (updateAlways || comparison0 > 0 || comparison1 > 0) {
      if (comparison0 > 0)
        splitAt(first, false, BoundaryPoint.create(range, true));
      if (comparison1 > 0)
        splitAt(first, true, BoundaryPoint.create(range, false));
      updateDate(first);
    }
  }

  /**
   * Merges matching changes into the one at index 0. Its start moves to the range start when it
   * begins later. Its end moves to the range end when the range reaches at least as far as the
   * latest-ending change, and otherwise just after that change's end marker. Every other collected
   * change is then deleted.
   */
  private void mergeChanges(NodeRange first, NodeRange latest,
    List results, Range range)
  {
    if (first == null || latest == null || results == null) return;
    Range firstRange = first.applyToRange(new BoundaryContainer(), false, false);
    short comparison0 = BoundaryPoint.compareBoundaryPoints(
      firstRange.getStartContainer(), firstRange.getStartOffset(),
      range.getStartContainer(), range.getStartOffset());
    if (comparison0 == -32768) return;
    Range latestRange = latest.applyToRange(new BoundaryContainer(), false, false);
    short comparison1 = BoundaryPoint.compareBoundaryPoints(
      range.getEndContainer(), range.getEndOffset(),
      latestRange.getEndContainer(), latestRange.getEndOffset());
    if (comparison1 == -32768) return;
    if (comparison0 > 0)
      splitAt(first, false, BoundaryPoint.create(range, true));
    // Uses >= where adjustChange uses >, so the end marker is moved even when both ends coincide.
    if (comparison1 >= 0)
      splitAt(first, true, BoundaryPoint.create(range, false));
    else
      splitAt(first, true, BoundaryPoint.createAfter(latest.getEnd()));
    updateDate(first);
    ensureChangeDeletion();
    int count = results.size();
    // Index 0 is the change that now spans the merged area, so deletion starts at 1.
    for (int i = 1; i < count; i++) {
      NodeRange change = (NodeRange)results.get(i);
      changeDeletion.setChange(change);
      changeDeletion.performEditOperation();
    }
  }

  /**
   * Finalizes each queued section with its own mode in queue order. Clearing the queue afterwards
   * keeps the next range of a range list from repeating earlier work.
   */
  private void applyFinalizations()
  {
    if (finalizations != null) {
      int count = finalizations.size();
      if (count > 0) {
        ensureChangeFinalization();
        changeFinalization.setIgnoreReadOnly(getIgnoreReadOnly());
        for (int i = 0; i < count; i++) {
          Finalization finalization = (Finalization)finalizations.get(i);
          changeFinalization.setChange(finalization.section);
          changeFinalization.setMode(finalization.mode);
          changeFinalization.performEditOperation();
        }
      }
      finalizations.clear();
    }
  }

  /**
   * Moves the start or end marker of change to the given point by deleting the marker node and
   * inserting the same node there. The point is in the shared list only while the deletion runs.
   * Nothing happens for a null change, point or marker.
   */
  private void splitAt(NodeRange change, boolean atChangeEnd, BoundaryPoint at)
  {
    if (change == null || at == null) return;
    Node splitNode = atChangeEnd? change.getEnd(): change.getStart();
    if (splitNode == null) return;
    boundaryContainers.add(at);
    ensureChildDeletion();
    childDeletion.setNode(splitNode);
    childDeletion.performEditOperation();
    SystemToolkit.removeObject(boundaryContainers, at);
    ensureNodeInsertion();
    nodeInsertion.setPosition(at);
    nodeInsertion.setNode(splitNode);
    nodeInsertion.performEditOperation();
  }

  private void updateDate(NodeRange change)
  {
    if (change == null) return;
    // Property location 1 writes the date into the start marker's date attribute and 2 into the
    // end marker's. Any other value, or a missing attribute, leaves the change as it was.
    switch(changeConfig.getPropertyLocation()) {
    case 1:
      Attr startDate = changeConfig.getDateAttr(change.getStart());
      if (startDate != null) startDate.setNodeValue(formattedDate());
      break;
    case 2:
      Attr endDate = changeConfig.getDateAttr(change.getEnd());
      if (endDate != null) endDate.setNodeValue(formattedDate());
      break;
    }
  }

  private String currentAuthor()
  {
    if (recorder2 != null) return recorder2.getAuthor();
    else return null;
  }

  private String currentInitials()
  {
    if (recorder2 != null) return recorder2.getInitials();
    else return null;
  }

  /**
   * Returns null when there is no recorder or the recorder has no date.
   */
  private String formattedDate()
  {
    if (recorder2 != null) {
      Date date = recorder2.getDate();
      if (date != null) {
        ensureDateFormat();
        return dateFormat.format(date);
      }
    }
    return null;
  }

  private NodeRange firstChange(List results)
  {
    if (results != null && !results.isEmpty()) {
      return (NodeRange)results.get(0);
    }
    else return null;
  }

  /**
   * Keeps the first change and replaces it only when NodeRange.endOrder ranks another one strictly
   * greater, so among equal ends the earliest in the list wins. Returns null for null or empty
   * input.
   */
  private NodeRange latestChange(List results)
  {
    if (results == null) return null;
    int count = results.size();
    if (count > 0) {
      NodeRange max = (NodeRange)results.get(0);
      for (int i = 1; i < count; i++) {
        NodeRange change = (NodeRange)results.get(i);
        if (NodeRange.endOrder.compare(change, max) > 0) max = change;
      }
      return max;
    }
    else return null;
  }

  // EDIT-STATE:

  private void beginEdit()
  {
  }

  /**
   * Lists are cleared rather than set to null because the helpers hold a reference to
   * boundaryContainers. The helpers and dateFormat survive into the next run.
   */
  private void clearState()
  {
    // reset here all transitory members
    activeKit = null;
    changeToolkit = null;
    changeList = null;
    changeConfig = null;
    recorder2 = null;
    if (boundaryContainers != null) boundaryContainers.clear();
    if (finalizations != null) finalizations.clear();
  }

  /**
   * Adds the caller's boundary list, the configured range and the range array as whole objects.
   */
  private void collectBoundaries()
  {
    if (boundaryContainers == null) boundaryContainers = new ArrayList();
    List boundaryContainerList = getBoundaryContainerList();
    if (boundaryContainerList != null) boundaryContainers.add(boundaryContainerList);
    if (range != null) boundaryContainers.add(range);
    if (rangeList != null) boundaryContainers.add(rangeList);
  }

  // TOOLKIT CREATE

  private void ensureFinalizations()
  {
    if (finalizations == null)
      finalizations = new ArrayList();
  }

  private void ensureDateFormat()
  {
    if (dateFormat == null)
      dateFormat = SystemToolkit.createISO8601DateFormat();
  }

  /**
   * Each ensure method builds its helper once, passing the active kit and the shared list. Later
   * calls reuse that helper unchanged apart from setEditorKit.
   */
  private void ensureChangeSplit()
  {
    if (changeSplit == null) {
      changeSplit = new ChangeSplit(activeKit);
      changeSplit.setBoundaryContainerList(boundaryContainers);
    }
  }

  private void ensureNodeInsertion()
  {
    if (nodeInsertion == null) {
      nodeInsertion = new NodeInsertion(activeKit);
      nodeInsertion.setBoundaryContainerList(boundaryContainers);
    }
  }

  private void ensureChildDeletion()
  {
    if (childDeletion == null) {
      childDeletion = new ChildDeletion(activeKit);
      childDeletion.setBoundaryContainerList(boundaryContainers);
    }
  }

  private void ensureChangeDeletion()
  {
    if (changeDeletion == null) {
      changeDeletion = new ChangeDeletion(activeKit);
      changeDeletion.setBoundaryContainerList(boundaryContainers);
    }
  }

  private void ensureChangeFinalization()
  {
    if (changeFinalization == null) {
      changeFinalization = new ChangeFinalization(activeKit);
      changeFinalization.setBoundaryContainerList(boundaryContainers);
    }
  }

  // HELPER CLASSES:

  static abstract class BaseCollector implements MarkMatcher
  {
    protected final ChangeConfig changeConfig;
    protected final String type;
    protected final String author;
    private ArrayList changes;

    public BaseCollector(ChangeConfig changeConfig, String type, String author)
    {
      this.changeConfig = changeConfig;
      this.type = type;
      this.author = author;
    }

    protected void addResult(Object result)
    {
      if (changes == null) changes = new ArrayList();
      changes.add(result);
    }

    public ArrayList getChanges()
    { return changes; }
  }

  static final class FinalizationCollector extends BaseCollector
  {
    public FinalizationCollector(ChangeConfig changeConfig, String type, String author)
    { super(changeConfig, type, author); }

    /**
     * With the same author, an insertion over a deletion, or a deletion over an insertion, is
     * queued with mode 2. With another author, an insertion queues insertions and changes with
     * mode 1 and deletions with mode 2. A deletion queues deletions with mode 2, and a change
     * queues changes with mode 1. It always returns false.
     */
    public boolean matches(NodeRange section)
    {
      String changeAuthor = changeConfig.getAuthor(section);
      String changeType = changeConfig.getType(section);
      // The author compared here may be null, because currentAuthor returns null when there is no
      // recorder.
      if (SystemToolkit.objectEquals(changeAuthor, author)) {
        if (type.equals("ro-edf-insertion") &&
            changeType.equals("ro-edf-deletion")) {
          addResult(new Finalization(section, 2));
        }
        else if (type.equals("ro-edf-deletion") &&
                 changeType.equals("ro-edf-insertion")) {
          addResult(new Finalization(section, 2));
        }
      }
      else {
        if (type.equals("ro-edf-insertion")) {
          if (changeType.equals("ro-edf-insertion") ||
              changeType.equals("ro-edf-change")) {
            addResult(new Finalization(section, 1));
          }
          else if (changeType.equals("ro-edf-deletion"))
            addResult(new Finalization(section, 2));
        }
        else if (type.equals("ro-edf-deletion")) {
          if (changeType.equals("ro-edf-deletion"))
            addResult(new Finalization(section, 2));
        }
        else if (type.equals("ro-edf-change")) {
          if (changeType.equals("ro-edf-change"))
            addResult(new Finalization(section, 1));
        }
      }
      return false;
    }
  }

  static final class SameChangeCollector extends BaseCollector
  {
    public SameChangeCollector(ChangeConfig changeConfig, String type, String author)
    { super(changeConfig, type, author); }

    // SECTION HANDLER INTERFACE:

    public boolean matches(NodeRange section)
    {
      // Only used from applySameChange, which runs only with a recorder present. A section matches
      // when both its type and its author equal the requested ones.
      if (type.equals(changeConfig.getType(section)) &&
          author.equals(changeConfig.getAuthor(section)))
        addResult(section);
      return false;
    }
  }

  /**
   * Pairs a change section with the mode later passed to ChangeFinalization.setMode; both fields
   * are final.
   */
  static final class Finalization
  {
    public final NodeRange section;
    public final int mode;

    public Finalization(NodeRange section, int mode)
    { this.section = section; this.mode = mode; }
  }
}
