/*
 * Adjusts the single spaces at the start and end of a range inside a block by checking the
 * character on each side of each boundary. A space is deleted through an InlineDeletion when it
 * would sit next to another space, a bracket, a line break or the block edge. A space is inserted
 * through an InlineInsertion when letters or digits would otherwise touch across a boundary. Both
 * helpers are created on first use and kept between edits, while the editor kit and toolkit
 * references last only for one doEdit call.
 */
package com.dallator.edf.inline;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.ranges.Range;

/**
 * Adjusts the whitespace adjacent to the boundaries of a range within a block.
 */
public final class ColumnInsertOperation extends EditOperation
{

    /**
     * Editor kit captured at the start of doEdit and used to construct the helper operations; it
     * is reset to null when the edit ends.
     */
    private XMLEditorKit editorKit30;

    /**
     * Items handed to a helper: the current selection items followed by the range being adjusted.
     * The list is rebuilt in place before each helper call.
     */
    private ArrayList ranges;

    private BlockRange block;

    private Range range;

    private InlineToolkit toolkit;

    /**
     * Created on first use and reused by later edits, so kit changes must reach it through
     * setEditorKit.
     */
    private InlineInsertion spaceEditor;

    private InlineDeletion inlineDeleter;

    // Constructors

    /**
     * No argument constructor without default editor kit.
     */

    public ColumnInsertOperation()
    {
        this(null);
    }


    /**
     * Constructor with default editor kit.
     */

    public ColumnInsertOperation(XMLEditorKit kit)
    {
        super(kit, "Whitespace Adjustment");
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


    public void setRange(Range range)
    {
        this.range = range;
    }


    public Range getRange()
    {
        return range;
    }


    @Override
    public void setEditorKit(XMLEditorKit kit)
    {
        // Forwarding keeps cached helpers, which were built with an earlier kit, in step with this
        // operation.
        super.setEditorKit(kit);
        if (spaceEditor != null)
        {
            spaceEditor.setEditorKit(kit);
        }
        if (inlineDeleter != null)
        {
            inlineDeleter.setEditorKit(kit);
        }
    }

    // Editing

    /**
     * Inserts or removes a single space at each boundary of the specified
     * range, depending on the characters adjacent to that boundary.
     * 
     * @see InlineInsertion
     * @see InlineDeletion
     */

    @Override
    public void doEdit()
    {
        prepare();
        try
        {
            editorKit30 = getEditorKit();
            toolkit = getInlineToolkit3();
            // Nothing is edited unless both the block and the range are set, and the toolkit's
            // contentChecker test must also pass for the range.
            if ((block != null) && (range != null))
            {
                if (toolkit.contains(block, range, InlineToolkit.contentChecker, false))
                {
                    // bp is the character range just before the range start and fp the one just
                    // after it. A null bp counts like a line break in the deletion test below.
                    CaretRange bp = block.getRangeBackward(range.getStartContainer(),
                            range.getStartOffset());
                    CaretRange fp = block.getRangeForward(range.getStartContainer(), range
                            .getStartOffset());
                    if (toolkit.isSpaceOrNBSP(fp, true))
                    {
                        // Example: in "a  b" with the range starting between the two spaces, bp
                        // and fp are both spaces, so the space at fp is deleted.
                        if (toolkit.isSpaceOrNBSP(bp, true) || toolkit.isBracket(bp)
                                || toolkit.isLineBreakElement(bp) || (bp == null))
                        {
                            deleteAdjacentSpace(block, fp);
                        }
                    }
                    else if (toolkit.isLetterOrDigit(fp))
                    {
                        // Example: for "foo|bar" with the range starting at "|", bp is 'o' and fp
                        // is 'b', so a space is inserted before 'b', giving "foo bar".
                        if (toolkit.isLetterOrDigit(bp) || toolkit.isPunctuation(bp))
                        {
                            insertSpaceEdit(block, fp.getStartPoint(), false);
                        }
                    }
                    // The end boundary uses ep before and ap after the range end. Unlike the
                    // start, punctuation on the far side also causes a trailing space to be
                    // deleted.
                    CaretRange ep = block.getRangeBackward(range.getEndContainer(), range.getEndOffset());
                    CaretRange ap = block.getRangeForward(range.getEndContainer(), range.getEndOffset());
                    if (toolkit.isSpaceOrNBSP(ep, true))
                    {
                        // The bracket test uses the character after the range end.
                        if (toolkit.isSpaceOrNBSP(ap, true) || toolkit.isBracket(ap)
                                || toolkit.isPunctuation(ap) || toolkit.isLineBreakElement(ap)
                                || (ap == null))
                        {
                            deleteAdjacentSpace(block, ep);
                        }
                    }
                    else if (toolkit.isLetterOrDigit(ep))
                    {
                        // Example: "bar|baz" at the range end has ep 'r' and ap 'b', so a space is
                        // inserted after 'r' with spacing mode 1.
                        if (toolkit.isLetterOrDigit(ap))
                        {
                            insertSpaceEdit(block, ep.getEndPoint(), true);
                        }
                    }
                }
            }
        }
        finally
        {
            // Runs even when a helper throws, so the kit and toolkit references never outlive the
            // edit.
            clearState();
        }
    }


    /**
     * The caret argument is the space character found next to a boundary. The deleter's silent
     * flag follows this operation.
     */
    private void deleteAdjacentSpace(BlockRange block, CaretRange bp)
    {
        // Items must be rebuilt before ensureInlineDeleter, which passes the list to the deleter
        // only when it first creates it.
        collectRanges();
        ranges.add(range);
        ensureInlineDeleter();
        inlineDeleter.setBlock(block);
        inlineDeleter.setCaret(bp);
        inlineDeleter.setSilent(isSilent());
        inlineDeleter.doEdit();
    }


    /**
     * after true selects spacing mode 1 for a space following the boundary, and false selects mode
     * 2.
     */
    private void insertSpaceEdit(BlockRange block, BoundaryPoint bp, boolean after)
    {
        collectRanges();
        ranges.add(range);
        ensureSpaceEditor();
        spaceEditor.setBlock(block);
        spaceEditor.setBoundary(bp);
        spaceEditor.setSeparator(StringUtils.SPACE);
        spaceEditor.setSpacingMode(after
                ? 1
                : 2);
        spaceEditor.setSilent(isSilent());
        spaceEditor.doEdit();
    }

    // Internal implementation

    private void prepare()
    {}


    private void clearState()
    {
        editorKit30 = null;
        toolkit = null;
        if (ranges != null)
        {
            ranges.clear();
        }
    }


    /**
     * Clears and refills the same list object once it exists. The selection from readItems is
     * added as one entry when it is not null.
     */
    private void collectRanges()
    {
        if (ranges == null)
        {
            ranges = new ArrayList();
        }
        else
        {
            ranges.clear();
        }
        List selection = readItems();
        if (selection != null)
        {
            ranges.add(selection);
        }
    }


    private void ensureSpaceEditor()
    {
        if (spaceEditor == null)
        {
            // Constructed with editorKit30, so it depends on doEdit having set that field first;
            // the helper's own spacing is turned off.
            spaceEditor = new InlineInsertion(editorKit30);
            spaceEditor.updateItems(ranges);
            spaceEditor.setSpacingEnabled(false);
        }
    }


    private void ensureInlineDeleter()
    {
        if (inlineDeleter == null)
        {
            inlineDeleter = new InlineDeletion(editorKit30);
            inlineDeleter.updateItems(ranges);
            // With mode 2, InlineDeletion deletes whenever ranges remain after its edge
            // adjustments, whether or not they are contiguous.
            inlineDeleter.setMode(2);
        }
    }

}
