/*
 * Deletes the inline content covered by the selection within one block and then tidies the block.
 * doEdit clips each selected range to the block, expands it to inline content and collects it in
 * rangeSet. adjustEdges then derives spaceLevel from restriction info, trims the trailing NBSP and
 * the change-section edges, and, depending on mode, runs removeRanges and deleteNodes. Those steps
 * delegate to helper operations that are created on first use, receive resultRanges as their items
 * and run silently. Per-call state is cleared in releaseState, but the helpers persist across
 * calls.
 */
package com.dallator.edf.inline;

import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.FormatState2;
import com.dallator.edf.editop.SelectionEditOp;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.nodeedit.RangeDeletion;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.NodeRangeSource;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.changes.ChangeCollector;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Deletes a range of characters within a block of inline content. The
 * deleter also removes adjacent whitespace as necessary.
 */
public class InlineDeletion extends SelectionEditOp
{

    /**
     * Block whose content is deleted; doEdit does nothing while it is null.
     */
    private BlockRange block;

    private XMLEditorKit editorKit32;

    private InlineToolkit toolkit;

    /**
     * Scratch list filled by computeSpaceLevel with the fragments of every range.
     */
    private ArrayList fragments;

    /**
     * Ranges still to be deleted. They are filled in doEdit and reshaped by adjustEdges before any
     * deletion.
     */
    private NodeRangeSource rangeSet;

    /**
     * Items shared with every helper: the selected range or range array, followed by the getItems
     * result when deletion runs.
     */
    private ArrayList resultRanges;

    /**
     * Reset to 1 at each doEdit and only raised, to 2 or 3, while edges are adjusted.
     * getSpaceLevel reports it after the edit.
     */
    private int spaceLevel;

    /**
     * Inline formats found at the block start. They are collected only for contiguous deletions
     * and re-applied if the block ends up empty.
     */
    private ArrayList blockFormats;

    private List ranges;

    private boolean preserveWhitespace;

    private NbspCleanup boundaryInserter;

    private TextCleanup textCleaner;

    private LineBreakCleanup nodeCollapser;

    private SingleNbspCleanup blockMerger;

    private InlineElementCleanup rangeWrapper;

    private RangeDeletion nodeRemover;

    private InlineFormatting2 formatRemover;

    /**
     * Set by needsFormatRetention; when true, NbspCleanup runs at both ends of each range.
     */
    private boolean keepFormats;

    /**
     * Modes 2 and 3 always delete, and mode 1 deletes only non-contiguous ranges. Any other value
     * leaves the content in place.
     */
    private int mode;

    /**
     * No argument constructor without default editor kit.
     */

    public InlineDeletion()
    {
        this(null);
    }


    /**
     * Constructor with default editor kit.
     */

    public InlineDeletion(XMLEditorKit kit)
    {
        super(kit, "Inline Deletion");
        rangeSet = new NodeRangeSource();
        fragments = new ArrayList();
        resultRanges = new ArrayList();
    }

    // Property access methods

    public void setBlock(BlockRange block)
    {
        this.block = block;
    }


    public BlockRange getBlock()
    {
        return block;
    }


    public void setCaretListener(BlockFragment bf)
    {
        if (bf != null)
        {
            setBlock(bf.getBlock());
            setBlock(bf.getFragment());
        }
    }


    public void setRanges(List ranges)
    {
        this.ranges = ranges;
    }


    public List getRanges()
    {
        return ranges;
    }


    public void setMode(int mode)
    {
        this.mode = mode;
    }


    public int getMode()
    {
        return mode;
    }


    public void setPreserveWhitespace(boolean preserve)
    {
        this.preserveWhitespace = preserve;
    }


    public boolean isPreserveWhitespace()
    {
        return preserveWhitespace;
    }


    @Override
    public void setEditorKit(XMLEditorKit kit)
    {
        super.setEditorKit(kit);
        if (nodeRemover != null)
        {
            nodeRemover.setEditorKit(kit);
        }
        if (blockMerger != null)
        {
            blockMerger.setEditorKit(kit);
        }
        if (formatRemover != null)
        {
            formatRemover.setEditorKit(kit);
        }
        if (nodeCollapser != null)
        {
            nodeCollapser.setEditorKit(kit);
        }
        if (boundaryInserter != null)
        {
            boundaryInserter.setEditorKit(kit);
        }
        if (textCleaner != null)
        {
            textCleaner.setEditorKit(kit);
        }
        if (rangeWrapper != null)
        {
            rangeWrapper.setEditorKit(kit);
        }
    }


    @Override
    public BoundaryPoint getFirstPosition()
    {
        return null;
    }


    @Override
    public BoundaryPoint getLastPosition()
    {
        return null;
    }


    public int getSpaceLevel()
    {
        return spaceLevel;
    }

    // Editing

    /**
     * Deletes the inline content of the selected range, or of the selected
     * ranges if no single range is selected, after clipping each range to the
     * block and expanding it to inline content. The block is cleaned up
     * afterwards.
     * 
     * @see #setMode
     */

    @Override
    public void doEdit()
    {
        // This reset runs outside the try, and releaseState leaves spaceLevel alone, so the value
        // stays readable after the edit.
        resetSpaceLevel();
        try
        {
            if (block != null)
            {
                editorKit32 = getEditorKit();
                toolkit = getInlineToolkit3();
                rangeSet.clear();
                resultRanges.clear();
                // A single selected range takes precedence. The array of selected ranges is used
                // only when no single range exists.
                Range range = getSelectedRange();
                if (range != null)
                {
                    // A null result from clipping skips the range.
                    range = DomDisplayUtils.clipRange(block, range, range);
                    if (range != null)
                    {
                        CaretRange cr = new CaretRange(range);
                        toolkit.expandRangeToInline(block, cr, false);
                        rangeSet.add(cr);
                        if (rangeSet.hasRanges())
                        {
                            // The clipped range, not its inline-expanded copy, is recorded as the
                            // helpers' item.
                            resultRanges.add(range);
                            adjustEdges();
                        }
                    }
                }
                else
                {
                    Range[] ranges = getSelectedRanges();
                    if (ranges != null)
                    {
                        for (int i = 0, n = ranges.length; i < n; i++)
                        {
                            range = DomDisplayUtils.clipRange(block, ranges[i], ranges[i]);
                            if (range != null)
                            {
                                CaretRange cr = new CaretRange(range);
                                toolkit.expandRangeToInline(block, cr, false);
                                rangeSet.add(cr);
                            }
                        }
                        if (rangeSet.hasRanges())
                        {
                            // The whole selected array is stored as one item, including entries
                            // that clipped to null.
                            resultRanges.add(ranges);
                            adjustEdges();
                        }
                    }
                }
            }
        }
        finally
        {
            releaseState();
        }
    }

    // Internal implmentation

    private void adjustEdges()
    {
        // Contiguity is measured before the NBSP, single-NBSP and change-boundary steps alter
        // rangeSet.
        boolean multiple = hasContiguousRanges();
        // When every range given through setRanges is already in rangeSet, the strictest level 3
        // applies from the start.
        if (rangeSet.containsAll(ranges))
        {
            spaceLevel = 3;
        }
        computeSpaceLevel();
        adjustNbspEdge();
        // The block's single-NBSP range is removed from the set and never deleted directly.
        rangeSet.remove(block.getSingleNBSP());
        // The trimming above can empty the set, in which case nothing is deleted.
        if (rangeSet.hasRanges())
        {
            convertRangesToFragments();
            expandChangeBoundaries();
            keepFormats = needsFormatRetention();
            // Example: with mode 1 and ranges reaching from the block start to its end, multiple
            // is true and nothing is deleted. With mode 2, the same ranges are deleted and their
            // block formats are kept.
            if ((mode == 2) || (mode == 3))
            {
                applyDeletion(multiple);
            }
            else
                if ((mode == 1) && !multiple)
                {
                    // A mode 1 deletion therefore always runs at level 3.
                    spaceLevel = 3;
                    applyDeletion(multiple);
                }
        }
    }


    private void applyDeletion(boolean multiple)
    {
        // Formats are read before removeRanges because they come from the content that is about to
        // go.
        if (multiple)
        {
            collectBlockFormats();
        }
        List items = getItems();
        if (items != null)
        {
            resultRanges.add(items);
        }
        removeRanges();
        deleteNodes();
    }


    private void removeRanges()
    {
        block.setSuspended(false);
        // Walks from the last range to the first. Range 0 is compared with the block start and the
        // last range with the block end, so each removal comes after the ranges still waiting in
        // document order.
        for (int i = rangeSet.size() - 1; i >= 0; i--)
        {
            ensureNodeRemover();
            nodeRemover.setRange(rangeSet.getRange(i));
            nodeRemover.doEdit();
        }
        block.resume();
    }


    private void deleteNodes()
    {
        // An empty block gets SingleNbspCleanup, and then each collected block format is applied
        // in turn to its single-NBSP range.
        if (block.isEmptyBlock())
        {
            ensureBlockMerger();
            blockMerger.setBlock(block);
            blockMerger.doEdit();
            if ((blockFormats != null) && !blockFormats.isEmpty())
            {
                ensureFormatRemover();
                formatRemover.setBlock(block);
                formatRemover.setRange(block.getSingleNBSP());
                for (int i = 0, n = blockFormats.size(); i < n; i++)
                {
                    formatRemover.setFormat((FormatValue)blockFormats.get(i));
                    formatRemover.doEdit();
                }
            }
        }
        else
        {
            // Otherwise line-break cleanup runs once for the block. Then, for each range from last
            // to first, optional NbspCleanup runs, followed by inline element cleanup and text
            // cleanup around that range.
            ensureNodeCollapser();
            nodeCollapser.setBlock(block);
            nodeCollapser.doEdit();
            for (int i = rangeSet.size() - 1; i >= 0; i--)
            {
                Range range = rangeSet.getRange(i);
                if (keepFormats)
                {
                    ensureBoundaryInserter();
                    boundaryInserter.setBlock(block);
                    // NbspCleanup runs twice per range, first with the caret at the range start
                    // and then at its end.
                    boundaryInserter.setCaretAt(range.getStartContainer(), range.getStartOffset());
                    boundaryInserter.doEdit();
                    boundaryInserter.setCaretAt(range.getEndContainer(), range.getEndOffset());
                    boundaryInserter.doEdit();
                }
                ensureRangeWrapper();
                rangeWrapper.setBlock(block);
                rangeWrapper.setRange(range);
                rangeWrapper.setSilent(isSilent());
                rangeWrapper.doEdit();
                ensureTextCleaner();
                textCleaner.setBlock(block);
                textCleaner.setRange(range);
                textCleaner.setSilent(isSilent());
                textCleaner.doEdit();
            }
        }
    }


    private void computeSpaceLevel()
    {
        // Only non-silent edits consult restriction info; silent edits keep the level set by
        // earlier steps.
        if (!isSilent())
        {
            int n = rangeSet.size();
            fragments.clear();
            for (int i = 0; i < n; i++)
            {
                toolkit.collectFragments(block, rangeSet.getRange(i), fragments, false);
            }
            int m = fragments.size();
            FormatState2 state = new FormatState2();
            for (int i = m - 1; i >= 0; i--)
            {
                Node node = ((CaretRange)fragments.get(i)).getNode();
                // Only fragment nodes that have restriction info and lie in rangeSet can raise the
                // level, and level 1 never counts.
                if (editorKit32.getRestrictionInfo(node, false, state) != null)
                {
                    int level = spaceLevelFor(node, state);
                    if ((level != 1) && rangeSet.containsNode(node))
                    {
                        if (level > spaceLevel)
                        {
                            spaceLevel = level;
                        }
                    }
                }
            }
        }
    }


    /**
     * Maps a node's restriction state to 1, 2 or 3. Example: a matching first CSS value, a
     * non-matching second value and a set flag give 1 when the state node overlaps rangeSet, and 2
     * when it does not. With the flag clear, the result is 3. When both values match, 2 requires
     * both flags and otherwise the result is 3.
     */
    private int spaceLevelFor(Node node, FormatState2 state)
    {
        boolean whitespacePreserve = !CssFlagMatcher.VALUE_MATCHER.matchesFlag(state.getCssValue());
        if (whitespacePreserve)
        {
            return 1;
        }
        boolean formatted = !CssFlagMatcher.VALUE_MATCHER.matchesFlag(state.getCssValue2());
        if (formatted)
        {
            if (state.isFlag())
            {
                if (rangeSet.overlapsNode(state.getNode()))
                {
                    return 1;
                }
                return 2;
            }
            return 3;
        }
        return (state.isFlag() && state.isFlag2()) ? 2 : 3;
    }


    private void adjustNbspEdge()
    {
        // Acts only when the block ends in an NBSP that directly follows a line-break element.
        CaretRange last = block.getEndRange();
        if (toolkit.isNBSP(last, true))
        {
            CaretRange bf = block.getRangeBackward(last.getStartContainer(),
                    last.getStartOffset());
            if (editorKit32.isLineBreakElement(bf))
            {
                if (rangeSet.contains(bf))
                {
                    if (!rangeSet.contains(last))
                    {
                        // If the line break is being deleted but the NBSP is not, a silent edit
                        // adds the NBSP. A non-silent edit checks the level of the NBSP's
                        // container: level 1 adds the NBSP, while a higher level drops the line
                        // break from the set instead.
                        if (isSilent())
                        {
                            rangeSet.add(last);
                        }
                        else
                        {
                            Node node = last.getContainerNode();
                            FormatState2 state = editorKit32.getRestrictionInfo(node, false, null);
                            // A container with no restriction info counts as level 1, so the NBSP
                            // gets added.
                            int level = (state != null) ? spaceLevelFor(node, state) : 1;
                            if (level != 1)
                            {
                                // spaceLevel rises only when the line break was in the set and was
                                // actually removed.
                                if (rangeSet.remove(bf))
                                {
                                    if (level > spaceLevel)
                                    {
                                        spaceLevel = level;
                                    }
                                }
                            }
                            else
                            {
                                rangeSet.add(last);
                            }
                        }
                    }
                }
                else
                {
                    // The NBSP is never deleted on its own after a line break that stays; dropping
                    // it from the set forces level 3.
                    if (rangeSet.contains(last))
                    {
                        rangeSet.remove(last);
                        spaceLevel = 3;
                    }
                }
            }
        }
    }


    private void collectBlockFormats()
    {
        // Checks each inline format the toolkit defines against the block's start fragment. Only
        // valid values are kept, and the list is created on the first hit.
        CaretRange bf = block.getStartRange();
        if (bf != null)
        {
            for (int i = 0, n = toolkit.getInlineFormatCount(); i < n; i++)
            {
                FormatValue value = toolkit.getFormatForBlockFragment(bf, block,
                        toolkit.getInlineFormat(i).getFormat());
                if ((value != null) && value.isValid())
                {
                    if (blockFormats == null)
                    {
                        blockFormats = new ArrayList();
                    }
                    blockFormats.add(value);
                }
            }
        }
    }


    private void convertRangesToFragments()
    {
        // Uses an array snapshot, so the expanded ranges added by the loop do not feed back into
        // it. Each range is expanded to inline content again after the earlier trimming.
        Range[] ranges = rangeSet.toArray();
        for (int i = 0, n = ranges.length; i < n; i++)
        {
            Range range = ranges[i];
            CaretRange cr = new CaretRange(range);
            toolkit.expandRangeToInline(block, cr, false);
            rangeSet.add(cr);
        }
    }


    private void expandChangeBoundaries()
    {
        ChangeCollector collector = editorKit32.getChangeToolkit().getChangeCollector();
        // With no change collector, the set is left unchanged.
        if (collector != null)
        {
            ArrayList changes = (ArrayList)collector.collectChanges(rangeSet, false, null, false,
                    null);
            if (changes != null)
            {
                for (int i = 0, n = changes.size(); i < n; i++)
                {
                    Section section = (Section)changes.get(i);
                    // The start and end ranges of every change section over the set are taken out,
                    // so section edges are not deleted.
                    rangeSet.removeRange(section.getStartRange());
                    rangeSet.removeRange(section.getEndRange());
                }
            }
        }
    }


    private boolean needsFormatRetention()
    {
        // Any range count other than one, or a null single range, asks for format retention.
        if (rangeSet.size() != 1)
        {
            return true;
        }
        Range range = rangeSet.getSingleRange();
        if (range != null)
        {
            CaretRange sp = block.getRangeBackward(range.getStartContainer(), range
                    .getStartOffset());
            CaretRange fp = block.getRangeForward(range.getStartContainer(), range
                    .getStartOffset());
            CaretRange ep = block.getRangeBackward(range.getEndContainer(), range.getEndOffset());
            CaretRange bp = block.getRangeForward(range.getEndContainer(), range.getEndOffset());
            boolean sps = toolkit.isSpaceOrNBSP(sp, true);
            boolean fps = toolkit.isSpaceOrNBSP(fp, true);
            boolean eps = toolkit.isSpaceOrNBSP(ep, true);
            boolean bps = toolkit.isSpaceOrNBSP(bp, true);
            // Example: deleting "b" in "a b c" has a space before the start and after the end, so
            // this returns true. A space after the end also counts when the start sits at the
            // block edge or after a line break.
            return (sps && fps) || (eps && bps)
                    || (bps && (sps || (sp == null) || editorKit32.isLineBreakElement(sp)));
        }
        return true;
    }


    private boolean hasContiguousRanges()
    {
        // True only when no boundary is found between the block start and the first range, between
        // each pair of neighbouring ranges, or between the last range and the block end. An empty
        // set gives false.
        int n = rangeSet.size();
        if (n > 0)
        {
            Range range = rangeSet.getRange(0);
            if (isEditableBetween(block.getStartContainer(), block.getStartOffset(), range
                    .getStartContainer(), range.getStartOffset()))
            {
                range = rangeSet.getRange(n - 1);
                if (isEditableBetween(range.getEndContainer(), range.getEndOffset(), block
                        .getEndContainer(), block.getEndOffset()))
                {
                    for (int i = 0; i < n - 1; i++)
                    {
                        Range left = rangeSet.getRange(i);
                        Range right = rangeSet.getRange(i + 1);
                        if (!isEditableBetween(left.getEndContainer(), left.getEndOffset(), right
                                .getStartContainer(), right.getStartOffset()))
                        {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }


    private boolean isEditableBetween(Node sn, int si, Node en, int ei)
    {
        // Searches between the two points with NO_LEFT; a null result means no boundary lies
        // between them.
        return (editorKit32.getEditableElementIterator().findBoundary(sn, si, ResizeFlags.NO_LEFT,
                null, en, ei) == null);
    }


    private void resetSpaceLevel()
    {
        spaceLevel = 1;
    }


    private void releaseState()
    {
        // Lists are cleared rather than reallocated, so resultRanges stays the same object that
        // was handed to the helpers when they were created.
        editorKit32 = null;
        toolkit = null;
        fragments.clear();
        rangeSet.clear();
        resultRanges.clear();
        if (blockFormats != null)
        {
            blockFormats.clear();
        }
    }


    private void ensureNodeRemover()
    {
        if (nodeRemover == null)
        {
            // Built with the kit current at first use and with resultRanges as its items. Later
            // kit changes reach it through setEditorKit.
            nodeRemover = new RangeDeletion(editorKit32);
            nodeRemover.setItems(resultRanges);
            nodeRemover.setSilent(true);
        }
    }


    private void ensureBlockMerger()
    {
        if (blockMerger == null)
        {
            // Like the other helpers, it runs silently, so only this operation reports the edit.
            blockMerger = new SingleNbspCleanup(editorKit32);
            blockMerger.setItems(resultRanges);
            blockMerger.setSilent(true);
        }
    }


    private void ensureFormatRemover()
    {
        if (formatRemover == null)
        {
            formatRemover = new InlineFormatting2(editorKit32);
            formatRemover.setItems(resultRanges);
            formatRemover.setSilent(true);
        }
    }


    private void ensureNodeCollapser()
    {
        if (nodeCollapser == null)
        {
            nodeCollapser = new LineBreakCleanup(editorKit32);
            nodeCollapser.setItems(resultRanges);
            nodeCollapser.setSilent(true);
        }
    }


    private void ensureBoundaryInserter()
    {
        if (boundaryInserter == null)
        {
            // Reused for both boundary calls on every range in deleteNodes.
            boundaryInserter = new NbspCleanup(editorKit32);
            boundaryInserter.setItems(resultRanges);
            boundaryInserter.setSilent(true);
        }
    }


    private void ensureRangeWrapper()
    {
        if (rangeWrapper == null)
        {
            rangeWrapper = new InlineElementCleanup(editorKit32);
            rangeWrapper.setItems(resultRanges);
            rangeWrapper.setSilent(true);
        }
    }


    private void ensureTextCleaner()
    {
        if (textCleaner == null)
        {
            // Created at most once; later calls only reset its block, range and silent flag.
            textCleaner = new TextCleanup(editorKit32);
            textCleaner.setItems(resultRanges);
            textCleaner.setSilent(true);
        }
    }

}
