package com.dallator.edf.inline;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Normalize the run of spaces and NBSPs around a caret position in a block.
 *
 */
public class NbspCleanup extends EditOperation
{
    private BlockRange block;
    private BoundaryPoint caret;
    /**
     * Package visible because the inner replacer reads it; index 0 is the leftmost character of
     * the run.
     */
    ArrayList<CaretRange> nbspRanges;
    private NbspReplacer replacer;


    /**
     * Create a new, empty operation.
     */
    public NbspCleanup()
    {
        this(null);
    }


    /**
     * Create a new operation with an editor kit.
     *
     * @param editorKit
     */
    public NbspCleanup(XMLEditorKit editorKit)
    {
        super(editorKit, "NBSP Cleanup");
    }


    /**
     * Set the block.
     *
     * @param block the block to clean up.
     */
    public void setBlock(BlockRange block)
    {
        this.block = block;
    }


    /**
     * Get the block.
     *
     * @return BlockRange the block
     */
    public BlockRange getBlock()
    {
        return block;
    }


    /**
     * Set the caret position around which spaces are cleaned up.
     *
     * @param caret the caret position
     */
    public void setCaret(BoundaryPoint caret)
    {
        this.caret = caret;
    }


    /**
     * Set the caret at a node and offset position.
     *
     * @param node   the node where the caret should be
     * @param offset the inline offset of the caret
     * @return the caret used
     */
    public BoundaryPoint setCaretAt(Node node, int offset)
    {
        setCaret(new BoundaryPoint(node, offset));
        return caret;
    }


    /**
     * Get the caret.
     *
     * @return the caret position
     */
    public BoundaryPoint getCaret3()
    {
        return caret;
    }


    /**
     * Do the cleanup if a block and a caret are set and the block is not
     * collapsed. Tracking of the block is turned off while replacing.
     */
    @Override
    public void doEdit()
    {
        InlineToolkit itk = getInlineToolkit3();
        // Nothing is done without a block and a caret, or when the block is collapsed.
        if (block != null && caret != null && !block.getCollapsed())
        {
            if (itk != null)
            {
                if (nbspRanges != null)
                {
                    // The list is reused between runs and cleared first.
                    nbspRanges.clear();
                }
                // Check for ranges before the caret (look backward).
                CaretRange range = block.getRangeEndingAt(caret);
                while (true)
                {
                    // Continue only over changeable spaces.
                    if (itk.isSpaceOrNBSP(range, true)
                    && (isSilent() || !itk.isRestrictedElement(range, CssFlagMatcher.RESTRICTED_FLAG)))
                    {
                        // Add this range to the list.
                        if (nbspRanges == null)
                        {
                            nbspRanges = new ArrayList();
                        }
                        nbspRanges.add(range);
                        // Move to the previous range.
                        range = block.getRangeBackward(range.getStartContainer(), range.getStartOffset());
                    }
                    else
                    {
                        // It's either not a space or not something we want to change.
                        // Get out of here.
                        break;
                    }
                }
                if (nbspRanges != null)
                {
                    // Reversed so the backward part runs from left to right before the forward
                    // part is added.
                    Collections.reverse(nbspRanges);
                }

                // Check for ranges after the caret (look forward).
                range = block.getRangeStartingAt(caret);
                while (true)
                {
                    // Continue only over changeable spaces.
                    if (itk.isSpaceOrNBSP(range, true)
                    && (isSilent() || !itk.isRestrictedElement(range, CssFlagMatcher.RESTRICTED_FLAG)))
                    {
                        // Add this range to the list.
                        if (nbspRanges == null)
                        {
                            nbspRanges = new ArrayList();
                        }
                        nbspRanges.add(range);
                        // Move to the next range.
                        range = block.getRangeForward(range.getEndContainer(), range.getEndOffset());
                    }
                    else
                    {
                        // It's either not a space or not something we want to change.
                        // Get out of here.
                        break;
                    }
                }

                if (nbspRanges != null && !nbspRanges.isEmpty())
                {
                    // Tracking is turned off before the characters are replaced in place.
                    block.setTracking(false);
                    if (replacer == null)
                    {
                        replacer = new NbspReplacer();
                    }
                    // The whole run is formatted at once; the flag says whether the run starts
                    // after a block start, a line break or a space.
                    replacer.formatRun(0, nbspRanges.size(), startsAfterBoundary());
                    // Commit the replacements.
                    block.commitChanges();
                }
            }
        }
    }


    private boolean startsAfterBoundary()
    {
        if (!nbspRanges.isEmpty())
        {
            CaretRange range = nbspRanges.get(0);
            CaretRange rangeBackward = block.getRangeBackward(range.getStartContainer(), range.getStartOffset());
            // A null backward range means the run starts at the beginning of the block.
            return (rangeBackward == null || getEditorKit().isLineBreakElement(rangeBackward) || getInlineToolkit3()
            .isSpace(rangeBackward));
        }
        return false;
    }


    final class NbspReplacer extends SpaceRunBase
    {
        @Override
        public boolean isNbspAt(int index)
        {
            return getInlineToolkit3().isNBSP(nbspRanges.get(index), true);
        }


        @Override
        public boolean isSpaceAt(int index)
        {
            return getInlineToolkit3().isSpace(nbspRanges.get(index));
        }


        @Override
        public void setCharAt(int index, char c)
        {
            CaretRange range = nbspRanges.get(index);
            if (range != null)
            {
                CharacterData data = range.getCharacterData();
                if (data != null)
                {
                    // Replaces exactly one character at the start of the range with the chosen
                    // space or NBSP.
                    data.replaceData(range.getStartOffset(), 1, StringUtils.charToString(c));
                }
            }
        }
    }
}
