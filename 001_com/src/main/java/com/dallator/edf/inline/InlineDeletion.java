package com.dallator.edf.inline;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.changes.ChangeCollector;
import com.dallator.edf.dom.RangeDeletion;
import com.dallator.edf.editop.AbstractDeletion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeSet;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.NodeRange;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Edit operation that handles inline deletions. The range can either be specified by range(s) or by a block fragment.
 */
public class InlineDeletion extends AbstractDeletion {

    private Block block;

    /**
     * The list of read-only nodes.
     */
    private List readOnlyNodes;

    private int deletionMode = 1;
    private boolean normalizeSpaces = true;
    private boolean adjustWordSeparators = false;

    private boolean performed;
    private boolean contentCanBeDeleted;

    private XMLEditorKit kit;
    private InlineToolkit inlineToolkit;

    private RangeDeletion rangeDeletion;
    private SingleNBSPCleanup singleNBSPCleanup;
    private InlineFormatting inlineFormatting;
    private LineBreakCleanup lineBreakCleanup;
    private NBSPCleanup nbspCleanup;
    private InlineElementCleanup inlineElementCleanup;
    private TextCleanup textCleanup;

    private boolean spaceCleanupNeeded;
    private ArrayList fragments = new ArrayList (); // reused buffer for collected fragments
    private RangeSet ranges = new RangeSet ();
    private ArrayList sharedBoundaryContainers = new ArrayList (); // shared with all sub-operations
    private ArrayList inlineFormats;

    /**
     * Default constructor.
     */
    public InlineDeletion() {
        this (null);
    }

    /**
     * Convenience constructor that takes already the editorKit parameter.
     * 
     * @param editorKit the {@link XMLEditorKit}
     */
    public InlineDeletion (final XMLEditorKit editorKit) {
        super (editorKit, "Inline Deletion");
    }

    /**
     * Sets the block to work on.
     * @param block the block to work on.
     */
    public void setBlock (final Block block) {
        this.block = block;
    }

    /**
     * Returns the block to work on.
     */
    public Block getBlock () {
        return block;
    }

    /**
     * Convenience method that sets the block and range from the specified block fragment.
     * @param blockFragment the block fragment holding both the block and range.
     */
    public void setBlockAndRange (final BlockFragment blockFragment) {
        if (blockFragment != null) {
            setBlock (blockFragment.getBlock ());
            setRange (blockFragment.getFragment ());
        }
    }

    /**
     * Sets a list of read-only nodes for this operation.
     * The ranges of these nodes are excluded from the deletion.
     * @param readOnlyNodes the list of read-only nodes.
     */
    public void setReadOnlyNodes (final List readOnlyNodes) {
        this.readOnlyNodes = readOnlyNodes;
    }

    /**
     * Returns the list of read-only nodes.
     */
    public List getReadOnlyNodes () {
        return readOnlyNodes;
    }

    /**
     * Sets the deletion mode.
     * @param deletionMode the deletion mode.
     */
    public void setDeletionMode (final int deletionMode) {
        this.deletionMode = deletionMode;
    }

    /**
     * Returns the deletion mode, as set with {@link #setDeletionMode(int)}.
     */
    public int getDeletionMode () {
        return deletionMode;
    }

    /**
     * Controls whether spaces next to the delete area should be normalized or not.
     */
    public void setNormalizeSpaces (final boolean normalizeSpaces) {
        this.normalizeSpaces = normalizeSpaces;
    }

    /**
     * Returns whether spaces next to the delete area should be normalized or not.
     *
     * @return <code>true</code>, if spaces next to the delete, area are normalized, <code>false</code> otherwise
     */
    public boolean getNormalizeSpaces() {
        return normalizeSpaces;
    }

    /**
     * Sets whether this operation should adjust the word separator characters around the deletion area.
     *
     * @param adjustWordSeparators <code>true</code>, to adjust word separators around deletion ranges, <code>false</code> otherwise
     */
    public void setAdjustWordSeparators (final boolean adjustWordSeparators) {
        this.adjustWordSeparators = adjustWordSeparators;
    }

    /**
     * Returns whether this operation adjusts word separator characters around the deletion area.
     *
     * @return <code>true</code>, if word separators around deletion ranges are adjusted, <code>false</code> otherwise
     */
    public boolean getAdjustWordSeparators () {
        return adjustWordSeparators;
    }

    //-------------------------------------------------------------------------
    // EDIT OPERATION METHODS

    /**
     * Sets the {@link XMLEditorKit} this edit operation works on.
     *
     *@param editorKit the {@link XMLEditorKit} this edit operation works on
     */
    @Override
    public void setEditorKit (final XMLEditorKit editorKit) {
        super.setEditorKit (editorKit);

        // pass the kit on to all existing sub-operations
        if (rangeDeletion != null) rangeDeletion.setEditorKit (editorKit);
        if (singleNBSPCleanup != null) singleNBSPCleanup.setEditorKit (editorKit);
        if (inlineFormatting != null) inlineFormatting.setEditorKit (editorKit);
        if (lineBreakCleanup != null) lineBreakCleanup.setEditorKit (editorKit);
        if (nbspCleanup != null) nbspCleanup.setEditorKit (editorKit);
        if (textCleanup != null) textCleanup.setEditorKit (editorKit);
        if (inlineElementCleanup != null) inlineElementCleanup.setEditorKit (editorKit);
    }

    /**
     * This method returns always <code>null</code> since <code>InlineDeletion</code> does not collapse the caret
     *
     * @return always <code>null</code>
     *
     * @see AbstractEditOperation#getCollapsedStartPosition()
     */
    @Override
    public BoundaryPoint getCollapsedStartPosition () {
        return null;
    }

    /**
     * This method returns always <code>null</code> since <code>InlineDeletion</code> does not collapse the caret
     *
     * @return always <code>null</code>
     *
     * @see AbstractEditOperation#getCollapsedEndPosition()
     */
    @Override
    public BoundaryPoint getCollapsedEndPosition () {
        return null;
    }

    /**
     * Returns whether this edit operation has already been performed and not canceled yet
     *
     * @return <code>true</code>, if this edit operation has been performed and not canceled yet, <code>false</code> otherwise
     */
    public boolean hasBeenPerformed () {
        return performed;
    }

    /**
     * Tells whether the content specified by the range is fully deleted or not.
     *
     * @return <code>true</code> if content can be fully deleted, <code>false</code> otherwise
     */
    public boolean getContentCanBeDeleted() {
        return contentCanBeDeleted;
    }

    /**
     * Performs the deletion using the properties set ({@link XMLEditorKit}, range list).
     */
    @Override
    public void performEditOperation () {
        resetState ();
        try {
            if (block != null) {
                kit = getEditorKit ();
                inlineToolkit = getInlineToolkit ();

                ranges.clear ();
                sharedBoundaryContainers.clear ();

                final Range range = getRange ();
                if (range != null) {
                    final Range intersectedContent = RangeToolkit.intersection (block, range, range); // if there's no content intersection, intersectedContent will be null.
                    if (intersectedContent != null) {
                        ranges.add (intersectedContent);
                        if (ranges.hasContent ()) {
                            sharedBoundaryContainers.add (intersectedContent);
                            deleteRanges ();
                        }
                    }
                }
                else {
                    final Range[] rangeArray = getRangeList ();
                    if (rangeArray != null) {
                        for (int i = 0, length = rangeArray.length; i < length; i++) {
                            final Range intersectedContent = RangeToolkit.intersection (block, rangeArray[i], rangeArray[i]);
                            if (intersectedContent != null) ranges.add (intersectedContent);
                        }
                        if (ranges.hasContent ()) {
                            sharedBoundaryContainers.add (rangeArray);
                            deleteRanges ();
                        }
                    }
                }
                performed = true;
            }
        }
        finally {
            clearState ();
        }
    }

    /**
     * Assuming that part of the content of the block is written into <code>ranges</code>, this method performs the actual deletion.
     */
    private void deleteRanges () {
        final boolean consideringReadOnlyNodes = ranges.subNodeRanges (readOnlyNodes);
        boolean readOnlyContentDetected = consideringReadOnlyNodes;
        readOnlyContentDetected = subtractReadOnlyFragments () || readOnlyContentDetected;
        readOnlyContentDetected = removeTrailingLineBreakRange () || readOnlyContentDetected;
        ranges.sub (block.getSingleNBSP ());
        if (ranges.hasContent ()) {
            wrapRangesInContainers ();
            excludeChangeSections ();
            spaceCleanupNeeded = needsSpaceCleanup ();
            if (deletionMode == 1 || deletionMode == 3) {
                final boolean contiguousRanges = rangesAreContiguous ();
                deleteFragments (contiguousRanges);
            }
            else if (deletionMode == 2) {
                final boolean contiguousRanges = rangesAreContiguous ();
                if (!contiguousRanges || readOnlyContentDetected) {
                    contentCanBeDeleted = false; // part cannot be deleted, so content cannot be fully deleted
                    deleteFragments (contiguousRanges);
                }
            }
        }
        else {
            contentCanBeDeleted = !readOnlyContentDetected; // nothing is left to delete; only read-only content prevents a full deletion
        }
    }

    /**
     * Performs the actual deletion with a list of fragments.
     *
     * @param keepInlineFormats set this to <code>true</code> if the inline formats should be preserved
     */
    private void deleteFragments (final boolean keepInlineFormats) {
        if (keepInlineFormats) collectInlineFormats ();
        final List boundaryContainerList = getBoundaryContainerList ();
        if (boundaryContainerList != null) {
            sharedBoundaryContainers.add (boundaryContainerList);
        }
        removeRanges ();
        cleanupBlock ();
    }

    /**
     * Performs the actual removal of the specified ranges.
     * It executes them in reverse order to avoid side effects on later positions.
     */
    private void removeRanges () {
        block.lock (false);
        for (int i = ranges.size () - 1; i >= 0; i--) {
            ensureRangeDeletion ();
            rangeDeletion.setRange (ranges.getRange (i));
            rangeDeletion.performEditOperation ();
        }
        block.unlock ();
    }

    /**
     * Post-editing performed after removing the specified ranges. Its function is to remove/recreate unnecessary
     * elements (empty inline nodes, repeated NBSPs, etc.).
     */
    private void cleanupBlock () {
        if (block.isEmpty ()) {
            ensureSingleNBSPCleanup ();
            singleNBSPCleanup.setBlock (block);
            singleNBSPCleanup.performEditOperation ();
            if (inlineFormats != null && !inlineFormats.isEmpty ()) { // restore the collected formats on the single NBSP
                ensureInlineFormatting ();
                inlineFormatting.setBlock (block);
                inlineFormatting.setRange (block.getSingleNBSP ());
                final int size = inlineFormats.size ();
                for (int i = 0; i < size; i++) {
                    final Format inlineFormat = (Format) inlineFormats.get (i);
                    inlineFormatting.setFormat (inlineFormat);
                    inlineFormatting.performEditOperation ();
                }
            }
        }
        else {
            ensureLineBreakCleanup ();
            lineBreakCleanup.setBlock (block);
            lineBreakCleanup.performEditOperation ();
            for (int i = ranges.size () - 1; i >= 0; i--) {
                final Range range = ranges.getRange (i);
                if (spaceCleanupNeeded) {
                    ensureNbspCleanup ();
                    nbspCleanup.setBlock (block);
                    nbspCleanup.setPosition (range.getStartContainer (), range.getStartOffset ());
                    nbspCleanup.performEditOperation ();
                    nbspCleanup.setPosition (range.getEndContainer (), range.getEndOffset ());
                    nbspCleanup.performEditOperation ();
                }
                ensureInlineElementCleanup ();
                inlineElementCleanup.setBlock (block);
                inlineElementCleanup.setRange (range);
                inlineElementCleanup.setIgnoreReadOnly (getIgnoreReadOnly ());
                inlineElementCleanup.performEditOperation ();
                ensureTextCleanup ();
                textCleanup.setBlock (block);
                textCleanup.setRange (range);
                textCleanup.setIgnoreReadOnly (getIgnoreReadOnly ());
                textCleanup.performEditOperation ();
            }
        }
    } // cleanupBlock

    /**
     * Checks if there are read-only fragments in any of the ranges, and subtracts those that match,
     * if any. This operation uses the auxiliary list <code>fragments</code>.
     *
     * @return <code>true</code> if at least one range has been changed, <code>false</code> otherwise
     */
    private boolean subtractReadOnlyFragments () {
        if (!getIgnoreReadOnly ()) {
            final int len = ranges.size ();
            fragments.clear ();
            for (int i = 0; i < len; i++) {
                inlineToolkit.collectFragments (block, ranges.getRange (i), fragments, false);
            }
            inlineToolkit.retainRestrictedFragments (fragments, RestrictionSet.NO_DELETION); // only deletion-restricted fragments are taken into account
            return ranges.subAll (fragments);
        }
        return false;
    }

    /**
     * Handles a trailing NBSP preceded by a line break: both are either deleted together or kept together.
     * If the trailing NBSP is deletion-restricted, the line break is kept as well.
     * 
     * @return <code>true</code> if at least one range has been changed, <code>false</code> otherwise
     */
    private boolean removeTrailingLineBreakRange () {
        final BoundaryContainer lastEditableElement = block.getLastEditableElement ();
        if (inlineToolkit.isNBSP (lastEditableElement)) {
            final BoundaryContainer previousEditableElement = block.getPreviousEditableElement (lastEditableElement.getStartContainer (), lastEditableElement.getStartOffset ());
            if (kit.isLineBreakElement (previousEditableElement)) {
                if (ranges.intersects (previousEditableElement)) {
                    if (ranges.intersects (lastEditableElement)) {
                        return false;
                    }
                    else {
                        if (!getIgnoreReadOnly () && kit.isRestrictedNode (lastEditableElement.getFragmentNode (), false, RestrictionSet.NO_DELETION)) {
                            return ranges.sub (previousEditableElement);
                        }
                        else {
                            ranges.add (lastEditableElement); // delete the trailing NBSP together with the line break
                        }
                    }
                }
                else if (ranges.intersects (lastEditableElement)) {
                    return ranges.sub (lastEditableElement);
                }
            }
        }
        return false;
    }

    /**
     * Collects the valid inline formats at the first editable element of the block into <code>inlineFormats</code>,
     * so they can be restored once the block has become empty.
     */
    private void collectInlineFormats () {
        final BoundaryContainer firstEditableElement = block.getFirstEditableElement ();
        if (firstEditableElement != null) {
            for (int i = 0, len = inlineToolkit.getInlineFormatCount (); i < len; i++) {
                final Format realFormat = inlineToolkit.getFormatForBlockFragment (firstEditableElement, block, inlineToolkit.getInlineFormat (i).getFormatDescriptor ());
                if (realFormat != null && realFormat.isValid ()) {
                    if (inlineFormats == null) inlineFormats = new ArrayList ();
                    inlineFormats.add (realFormat);
                }
            }
        }
    }

    /**
     * Wraps each range into a boundary container, adjusts it to the block and adds it to the ranges.
     */
    private void wrapRangesInContainers () {
        final Range[] rangeArray = ranges.toArray ();
        int length = rangeArray.length;
        for (int i = 0; i < length; i++) {
            BoundaryContainer newRange = new BoundaryContainer (rangeArray[i]);
            inlineToolkit.adjustRangeToInline (block, newRange);
            ranges.add (newRange);
        }
    }

    /**
     * Excludes the initial and ending boundaries of the change sections from any of the existing ranges.
     */
    private void excludeChangeSections () {
        final ChangeCollector changeCollector = kit.getChangeToolkit ().getChangeCollector ();
        if (changeCollector != null) {
            final ArrayList changeSections = (ArrayList) changeCollector.collect (ranges, false, null, false, null);
            if (changeSections != null) {
                for (int i = 0, len = changeSections.size (); i < len; i++) {
                    final NodeRange changeSection = (NodeRange) changeSections.get (i);
                    ranges.subNodeRange (changeSection.getStart ());
                    ranges.subNodeRange (changeSection.getEnd ());
                }
            }
        }
    }

    /**
     * Checks whether the current range list require a space cleanup or not.
     *
     * @return <code>true</code>, if the space cleanup is needed, <code>false</code> otherwise
     */
    private boolean needsSpaceCleanup () {
        if (!normalizeSpaces) {
            return false;
        }
        if (ranges.size () != 1) {
            return true;
        }
        final Range soleRange = ranges.getFirstRange ();
        if (soleRange != null) {
            final BoundaryContainer previousStartElement = block.getPreviousEditableElement (soleRange.getStartContainer (), soleRange.getStartOffset ());
            final BoundaryContainer nextStartElement = block.getNextEditableElement (soleRange.getStartContainer (), soleRange.getStartOffset ());
            final BoundaryContainer previousEndElement = block.getPreviousEditableElement (soleRange.getEndContainer (), soleRange.getEndOffset ());
            final BoundaryContainer nextEndElement = block.getNextEditableElement (soleRange.getEndContainer (), soleRange.getEndOffset ());
            final boolean previousStartIsSpace = inlineToolkit.isSpaceOrNBSP (previousStartElement);
            final boolean nextStartIsSpace = inlineToolkit.isSpaceOrNBSP (nextStartElement);
            final boolean previousEndIsSpace = inlineToolkit.isSpaceOrNBSP (previousEndElement);
            final boolean nextEndIsSpace = inlineToolkit.isSpaceOrNBSP (nextEndElement);
            return previousStartIsSpace && nextStartIsSpace // spaces on both sides of the range start
                    || previousEndIsSpace && nextEndIsSpace // spaces on both sides of the range end
                    || nextEndIsSpace && // a space follows the range and
                       (previousStartIsSpace || // a space precedes it,
                       previousStartElement == null || // the range starts the block,
                       kit.isLineBreakElement (previousStartElement)); // or the range starts after a line break
        }
        return true;
    }

    /**
     * Returns whether the ranges cover all editable content of the block without gaps.
     */
    private boolean rangesAreContiguous () {
        final int size = ranges.size ();
        if (size > 0) {
            final Range firstRange = ranges.getRange (0);
            if (hasNoEditableElement (block.getStartContainer (), block.getStartOffset (), firstRange.getStartContainer (), firstRange.getStartOffset ())) {
                final Range lastRange = ranges.getRange (size - 1);
                if (hasNoEditableElement (lastRange.getEndContainer (), lastRange.getEndOffset (), block.getEndContainer (), block.getEndOffset ())) {
                    for (int i = 0; i < size - 1; i++) {
                        final Range current = ranges.getRange (i);
                        final Range next = ranges.getRange (i + 1);
                        if (!hasNoEditableElement (current.getEndContainer (), current.getEndOffset (), next.getStartContainer (), next.getStartOffset ())) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether there is no inline editable element between the two specified positions.
     */
    private boolean hasNoEditableElement (final Node startNode, final int startOffset, final Node endNode, final int endOffset) {
        return kit.getEditableElementIterator ().next (startNode, startOffset, EditableElementConfig.INLINE_ONLY, null, endNode, endOffset) == null;
    }

    /**
     * Resets the result flags of this operation.
     */
    private void resetState () {
        performed = false;
        contentCanBeDeleted = true;
    }

    /**
     * Deletes references that serve no meaning further to avoid getting unnecessary objects on the heap after having finished the edit operation.
     */
    private void clearState () {
        kit = null;
        inlineToolkit = null;
        fragments.clear ();
        ranges.clear ();
        sharedBoundaryContainers.clear ();
        if (inlineFormats != null) {
            inlineFormats.clear ();
        }
    }

    //-------------------------------------------------------------------------
    // LAZY INITIALIZATION

    private void ensureRangeDeletion() {
        if (rangeDeletion == null) {
            rangeDeletion = new RangeDeletion (kit);
            rangeDeletion.setBoundaryContainerList (sharedBoundaryContainers);
            rangeDeletion.setIgnoreReadOnly (true);
        }
    }

    private void ensureSingleNBSPCleanup () {
        if (singleNBSPCleanup == null) {
            singleNBSPCleanup = new SingleNBSPCleanup (kit);
            singleNBSPCleanup.setBoundaryContainerList (sharedBoundaryContainers);
            singleNBSPCleanup.setIgnoreReadOnly (true);
        }
    }

    private void ensureInlineFormatting() {
        if (inlineFormatting == null) {
            inlineFormatting = new InlineFormatting (kit);
            inlineFormatting.setBoundaryContainerList (sharedBoundaryContainers);
            inlineFormatting.setIgnoreReadOnly (true);
        }
    }

    private void ensureLineBreakCleanup () {
        if (lineBreakCleanup == null) {
            lineBreakCleanup = new LineBreakCleanup (kit);
            lineBreakCleanup.setBoundaryContainerList (sharedBoundaryContainers);
            lineBreakCleanup.setIgnoreReadOnly (true);
        }
    }

    private void ensureNbspCleanup () {
        if (nbspCleanup == null) {
            nbspCleanup = new NBSPCleanup (kit);
            nbspCleanup.setBoundaryContainerList (sharedBoundaryContainers);
            nbspCleanup.setIgnoreReadOnly (true);
        }
    }

    private void ensureInlineElementCleanup () {
        if (inlineElementCleanup == null) {
            inlineElementCleanup = new InlineElementCleanup (kit);
            inlineElementCleanup.setBoundaryContainerList (sharedBoundaryContainers);
            inlineElementCleanup.setIgnoreReadOnly (true);
        }
    }

    private void ensureTextCleanup () {
        if (textCleanup == null) {
            textCleanup = new TextCleanup (kit);
            textCleanup.setBoundaryContainerList (sharedBoundaryContainers);
            textCleanup.setIgnoreReadOnly (true);
        }
    }

} // InlineDeletion
