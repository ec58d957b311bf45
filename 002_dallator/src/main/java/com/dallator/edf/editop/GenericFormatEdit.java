/*
 * Applies a format to each item of the selection, choosing the path by item kind: block fragment
 * lists go through inline formatting, block ranges through inline then block formatting, and other
 * ranges are split into their child blocks before being formatted as element ranges. When the
 * format resolved for an item is empty rather than valid, the format of the nearest ancestor block
 * that has one is first pushed onto the unformatted fragments, sibling blocks and ancestors around
 * it. The three sub-operations are created lazily, reused, and given the items, silent flag and,
 * for top-level edits only, the recorder.
 */
package com.dallator.edf.editop;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.EditOptions;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFormatAction;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.inline.InlineFormatting2;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;

import org.w3c.dom.ranges.Range;

public class GenericFormatEdit extends FormattingOperation
{
    /**
     * Set from getEditorKit at the start of doEdit and cleared by release; the helpers and the
     * lazily created sub-operations read it, so they only work during doEdit.
     */
    private XMLEditorKit editor;
    /**
     * The editor's block-level iterator for the same call, used for the child, sibling and
     * ancestor block walks; also cleared by release.
     */
    private BlockRangeFinder blockIterator;

    // sub-operations
    private InlineFormatting2 inlineOp;
    /**
     * Created on first use and then reused; each run resets all of its inputs, and setEditorKit
     * retargets it once it exists.
     */
    private BlockFormatAction blockOp;
    private ElementFormattingOperation2 rangeOp;

    //============================================================
    // public API
    //============================================================

    public GenericFormatEdit ()
    {
        this (null);
    }

    public GenericFormatEdit (XMLEditorKit editor)
    {
        super (editor, "Generic Formatting");
    }

    @Override
    public void setEditorKit (XMLEditorKit editor)
    {
        super.setEditorKit (editor);

        // Sub-operations not created yet need no update; they are built later from the kit current
        // during doEdit.
        if (inlineOp != null)
        {
            inlineOp.setEditorKit (editor);
        }
        if (blockOp != null)
        {
            blockOp.setEditorKit (editor);
        }
        if (rangeOp != null)
        {
            rangeOp.setEditorKit (editor);
        }
    }

    @Override
    public void doEdit ()
    {
        // release runs in the finally block, so editor and blockIterator are cleared even when a
        // sub-operation throws.
        prepare ();
        try
        {
            SelectionListModel selection = getSelection ();
            FormatValue format = getFormat ();

            // Without both a selection and a format the edit does nothing.
            if (selection != null && format != null)
            {
                editor = getEditorKit ();
                blockIterator = editor.getBlockLevelIterator ();

                editor.lockElements (selection);

                int count = selection.getSize ();
                for (int i = 0; i < count; i++)
                {
                    Object item = selection.getElementAt (i);

                    // A null result skips this item only; the remaining items are still processed.
                    FormatValue modifiedFormat = resolveFormat (item, format);

                    if (modifiedFormat != null)
                    {
                        // A valid format is applied with its parent format as the inherited one,
                        // which a block range receives as its inline format and the nested blocks
                        // of a plain range receive as their whole format. A format that is neither
                        // valid nor empty is not applied at all.
                        if (modifiedFormat.isValid ())
                        {
                            applyFormat (item, modifiedFormat, modifiedFormat.getParentFormat ());
                        }
                        else if (modifiedFormat.isEmpty ())
                        {
                            // For an empty format the nearest ancestor's format is first
                            // distributed around the item, then the empty format is applied as
                            // both format and inherited format.
                            applyToNode (item, modifiedFormat.getFormatBase ());
                            applyFormat (item, modifiedFormat, modifiedFormat);
                        }
                    }
                }
            }
        }
        finally
        {
            release ();
        }
    }

    //============================================================
    // implementation
    //============================================================

    private FormatValue resolveFormat (Object item, FormatValue format)
    {
        // Without a format set the requested format is used for every item. With one, the item's
        // current block-level format for the requested base is mapped through the set, and the
        // requested format is only the fallback when the provider returns null.
        FormatMapper formatSet;
        if ((formatSet = getFormatSet ()) != null)
        {
            FormatValue itemFormat = editor.getBlockLevelFormatProvider ().create (item, format.getFormatBase ());
            if (itemFormat != null)
            {
                return formatSet.map (itemFormat);
            }
        }

        return format;
    }

    private void applyFormat (Object item, FormatValue format, FormatValue inheritedFormat)
    {
        // Any null argument makes this a no-op.
        if (item != null && format != null && inheritedFormat != null)
        {
            if (item instanceof BlockFragmentList)
            {
                BlockFragmentList fragList = (BlockFragmentList) item;
                // Only the fragment range inside the block is formatted, through the inline
                // operation with the recorder attached.
                runInlineOp (fragList.getBlock (), fragList.getRange (), format, true);
            }
            else if (item instanceof Range)
            {
                Range range = (Range) item;

                if (range instanceof BlockRange)
                {
                    // The block gets format at block level and inheritedFormat over its whole
                    // content at inline level.
                    runBlockOp ((BlockRange) item, format, inheritedFormat, true);
                }
                else
                {
                    // our range can be a complex one, so let's look for the "basic building blocks" inside of it and work them individually
                    CaretRange block = blockIterator.findFirstChildBlock (range);
                    while (block != null)
                    {
                        // The next block is found and locked before the current one is formatted,
                        // so the walk is decided before this edit changes anything; each child
                        // block is handled recursively with the inherited format as both
                        // arguments.
                        CaretRange next = blockIterator.findNextBlock (block);
                        CaretRange.setLocked (next, true);
                        applyFormat (block, inheritedFormat, inheritedFormat);
                        block = next;
                    }

                    // After its child blocks, the whole range gets the outer format through the
                    // element range operation.
                    runRangeOp (range, format, true);
                }
            }
        }
    }
    
    private void applyToNode (Object selectionItem, FormatBase formatBase)
    {
        // Only block fragment lists and caret ranges are handled; other items and a null base are
        // ignored.
        if (selectionItem != null && formatBase != null)
        {
            if (selectionItem instanceof BlockFragmentList)
            {
                BlockFragmentList fragList = (BlockFragmentList) selectionItem;
                BlockRange block = fragList.getBlock ();
                Range range = fragList.getRange ();

                CaretRange source = findFormattingAncestor (block, formatBase, true);
                // If neither the fragment's block nor any ancestor block has a valid format for
                // the base, nothing is distributed.
                if (source != null)
                {
                    FormatValue inheritedFormat = editor.getFormatForElement (source, formatBase);

                    findFormattingAncestor (block, formatBase.createDefaultFormat (), false);

                    // split off the parts of the block before and after the range
                    CaretRange rangeAfter1 = new CaretRange ();
                    rangeAfter1.setStart (block.getStartContainer (), block.getStartOffset ());
                    rangeAfter1.setEnd (range.getStartContainer (), range.getStartOffset ());
                    rangeAfter1.collapse ();

                    // Only fragments without a format of their own for the base receive the
                    // ancestor's format, so text formatted explicitly in these parts keeps its
                    // format.
                    applyToFragments (block, rangeAfter1, inheritedFormat);

                    CaretRange rangeAfter2 = new CaretRange ();
                    rangeAfter2.setStart (range.getEndContainer (), range.getEndOffset ());
                    rangeAfter2.setEnd (block.getEndContainer (), block.getEndOffset ());
                    rangeAfter2.collapse ();

                    applyToFragments (block, rangeAfter2, inheritedFormat);

                    // and across the selection, of course
                    applyAcross (block, source, inheritedFormat);

                    // apply to the remaining ancestors
                    applyUpward (source, formatBase);
                }
            }
            else if (selectionItem instanceof CaretRange)
            {
                CaretRange block = (CaretRange) selectionItem;
                // A caret range item has no fragment parts, so only the walk up through the
                // formatting ancestors is done.
                applyUpward (block, formatBase);
            }
        }
    }

    private CaretRange findFormattingAncestor (CaretRange block, FormatBase formatBase, boolean includePassedBlock)
    {
        // Returns the passed block when includePassedBlock is set and it has a valid format for
        // the base, else the nearest ancestor block with a non-null, valid format, walking up
        // until findAncestorBlock returns null; null arguments or no such block give null.
        if (block != null && formatBase != null)
        {
            // find first block which has a valid format for the descriptor
            if (includePassedBlock)
            {
                // optionally check the passed block itself first
                FormatValue descriptor = editor.getFormatForElement (block, formatBase);
                if (descriptor != null && descriptor.isValid ())
                {
                    return block;
                }
            }

            CaretRange source = blockIterator.findAncestorBlock (block, EditOptions.NO_OPTIONS);
            while (source != null)
            {
                FormatValue descriptor = editor.getFormatForElement (source, formatBase);
                if (descriptor != null && descriptor.isValid ())
                {
                    return source;
                }

                source = blockIterator.findAncestorBlock (source, EditOptions.NO_OPTIONS);
            }
        }

        return null;
    }

    private void applyUpward (CaretRange source, FormatBase formatBase)
    {
        // Each step pushes an ancestor's format across the blocks between the current source and
        // that ancestor, then moves up one level. Example: if A's nearest formatting ancestor is B
        // and B's is C, this runs applyAcross(A, B), then applyAcross(B, C), and stops when C has
        // none.
        if (source != null && formatBase != null)
        {
            CaretRange ancestor = findFormattingAncestor (source, formatBase, false);
            while (ancestor != null)
            {
                FormatValue inheritedFormat = editor.getFormatForElement (ancestor, formatBase);

                applyAcross (source, ancestor, inheritedFormat);

                source = ancestor;
                ancestor = findFormattingAncestor (source, formatBase, false);
            }
        }
    }

    private void applyAcross (CaretRange block, CaretRange source, FormatValue format)
    {
        if (block != null && source != null && format != null)
        {
            // Nothing is done when block contains source, which covers the case where
            // findFormattingAncestor returned the block itself.
            if (!block.contains ((Range) source))
            {
                source.setLocked (true);

                // distribute across all node as long as we don't find another matching ancestor
                CaretRange ancestor = blockIterator.findAncestorBlock (block, EditOptions.NO_OPTIONS);
                // Each level gives the ancestor block the parent of format and gives the
                // unformatted blocks reached by findNextBlock and findPreviousBlock from block the
                // format itself; the walk stops after the first ancestor containing source, or at
                // the top. None of these edits is recorded, since flat is false.
                while (ancestor != null)
                {
                    // apply the parent format to the ancestor block
                    runRangeOp (ancestor, format.getParentFormat (), false);

                    applyForward (block, format);
                    applyBackward (block, format);

                    if (ancestor.contains ((Range) source))
                    {
                        break;
                    }

                    block = ancestor;
                    ancestor = blockIterator.findAncestorBlock (block, EditOptions.NO_OPTIONS);
                }

                source.unlock ();
            }
        }
    }

    /**
     * Collects the fragments of the given block within the given range and applies the given format
     * to every fragment that is not formatted yet.
     * @param block the block containing the fragments
     * @param range the range to collect fragments from
     * @param format the format to apply
     */
    private void applyToFragments (BlockRange block, CaretRange range, FormatValue format)
    {
        if (block != null && range != null && format != null)
        {
            InlineToolkit inlineTk = editor.getInlineToolkit ();

            ArrayList<CaretRange> fragments = new ArrayList<CaretRange> ();
            inlineTk.collectFragments (block, range, fragments, false);

            int fragmentCount = fragments.size ();
            if (fragmentCount > 0)
            {
                // lock fragments
                editor.lockElements (fragments);

                // apply, fragment by fragment
                for (int i = 0; i < fragmentCount; i++)
                {
                    CaretRange fragment = fragments.get (i);

                    FormatValue fragmentFormat = inlineTk.getFormatForBlockFragment (fragment, block, format.getFormatBase ());
                    if (fragmentFormat == null || fragmentFormat.isEmpty ())
                    {
                        runInlineOp (block, fragment, format, false);
                    }
                }
            }
        }
    }

    private void applyForward (CaretRange source, FormatValue format)
    {
        if (source != null && format != null)
        {
            // When there is no next block, source is neither locked nor unlocked.
            CaretRange next = blockIterator.findNextBlock (source);

            if (next != null)
            {
                // lock current block during the iteration
                source.setLocked (true);

                FormatBase formatBase = format.getFormatBase ();
                while (next != null)
                {
                    // fetch the following block before formatting the current one
                    CaretRange nextNext = blockIterator.findNextBlock (next);
                    CaretRange.setLocked (nextNext, true);

                    // Blocks with a non-empty format of their own for the base are skipped but
                    // still walked past.
                    if (isUnformatted (next, formatBase))
                    {
                        runRangeOp (next, format, false);
                    }

                    next = nextNext;
                }

                // unlock current block
                source.unlock ();
            }
        }
    }

    private void applyBackward (CaretRange source, FormatValue format)
    {
        if (source != null && format != null)
        {
            CaretRange prev = blockIterator.findPreviousBlock (source);

            if (prev != null)
            {
                // lock current block during the iteration
                source.setLocked (true);

                FormatBase formatBase = format.getFormatBase ();
                while (prev != null)
                {
                    // fetch the preceding block before formatting the current one
                    CaretRange prevPrev = blockIterator.findPreviousBlock (prev);
                    CaretRange.setLocked (prevPrev, true);

                    if (isUnformatted (prev, formatBase))
                    {
                        runRangeOp (prev, format, false);
                    }

                    prev = prevPrev;
                }

                // unlock current block
                source.unlock ();
            }
        }
    }

    private boolean isUnformatted (CaretRange range, FormatBase formatBase)
    {
        FormatValue existingFormat = editor.getFormatForElement (range, formatBase);
        // A non-null format that is not empty counts as formatted even when it is not valid.
        return (existingFormat == null || existingFormat.isEmpty ());
    }

    private void runInlineOp (BlockRange block, Range range, FormatValue format, boolean flat)
    {
        // Every input is set again on each run because the inline operation object is shared
        // between calls; flat passes the recorder only for top-level edits, while propagation from
        // applyToFragments runs with a null recorder.
        if (block != null && range != null)
        {
            ensureInlineOp ();

            inlineOp.setBlock (block);
            inlineOp.setRange (range);
            inlineOp.setFormat (format);
            inlineOp.setItems (readItems ());
            inlineOp.setSilent (isSilent ());
            inlineOp.setRecorder (flat ? getRecorder () : null);

            inlineOp.doEdit ();
        }
    }

    private void runBlockOp (BlockRange block, FormatValue blockFormat, FormatValue inlineFormat, boolean flat)
    {
        if (block != null)
        {
            // Inline formatting of the whole block range runs before the block format; either step
            // is skipped when its format is null.
            if (inlineFormat != null)
            {
                ensureInlineOp ();

                inlineOp.setBlock (block);
                inlineOp.setRange (block.getBlockRange ());
                inlineOp.setFormat (inlineFormat);
                inlineOp.setItems (readItems ());
                inlineOp.setSilent (isSilent ());
                inlineOp.setRecorder (flat ? getRecorder () : null);

                inlineOp.doEdit ();
            }

            if (blockFormat != null)
            {
                ensureBlockOp ();

                blockOp.setBlock (block);
                blockOp.setFormat (blockFormat);
                blockOp.setItems (readItems ());
                blockOp.setSilent (isSilent ());
                blockOp.setRecorder (flat ? getRecorder () : null);

                blockOp.doEdit ();
            }
        }
    }

    private void runRangeOp (Range range, FormatValue format, boolean flat)
    {
        if (range != null && format != null)
        {
            ensureRangeOp ();

            rangeOp.setRange (range);
            rangeOp.setFormat (format);
            rangeOp.setItems (readItems ());
            rangeOp.setSilent (isSilent ());
            rangeOp.setRecorder (flat ? getRecorder () : null);

            rangeOp.doEdit ();
        }
    }

    private final void prepare ()
    {
        // currently empty
    }

    private final void release ()
    {
        // The sub-operations are kept, so the next doEdit reuses them with freshly set inputs.
        editor = null;
        blockIterator = null;
    }

    private final void ensureInlineOp ()
    {
        // Built with the editor field, which is non-null only inside doEdit; the other ensure
        // methods follow the same rule.
        if (inlineOp == null)
        {
            inlineOp = new InlineFormatting2 (editor);
        }
    }

    private final void ensureBlockOp ()
    {
        if (blockOp == null)
        {
            blockOp = new BlockFormatAction (editor);
        }
    }

    private final void ensureRangeOp ()
    {
        if (rangeOp == null)
        {
            rangeOp = new ElementFormattingOperation2 (editor);
        }
    }
}
