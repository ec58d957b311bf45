package com.dallator.edf.inline;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomDisplayUtils;

import org.w3c.dom.Document;

/**
 * Run an NBSP insertion at the start or the end of a block.
 *
 */
public class SingleNbspCleanup extends EditOperation
{
    private BlockRange block;
    private boolean fromEnd;
    private boolean preserveSpacing;

    /**
     * Reset at the start of every doEdit; true only if the cleaner reported an insertion.
     */
    private boolean changed;

    /**
     * Created lazily on the first edit and reused by later edits.
     */
    private InlineInsertion cleaner;


    /**
     * Create an empty SingleNbspCleanup object.
     */
    public SingleNbspCleanup()
    {
        this(null);
    }


    /**
     * Create a SingleNbspCleanup object with an editor kit.
     */
    public SingleNbspCleanup(XMLEditorKit editorKit)
    {
        super(editorKit, "Single NBSP Cleanup");
    }


    // ------------------ Public methods ------------------//

    /**
     * Set the block.
     *
     * @param block the block to process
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
     * Set the direction of the cleanup.
     *
     * @param flag a true flag means the operation works at the end of the block
     */
    public void setFromEnd(boolean flag)
    {
        fromEnd = flag;
    }


    /**
     * Get the direction of the cleanup.
     *
     * @return boolean true if the operation works at the end of the block
     */
    public boolean isFromEnd()
    {
        return fromEnd;
    }


    /**
     * Set whether the existing spacing is preserved.
     *
     * @param flag
     */
    public void setPreserveSpacing(boolean flag)
    {
        preserveSpacing = flag;
    }


    /**
     * Find out whether the existing spacing is preserved.
     *
     * @return boolean
     */
    public boolean isPreserveSpacing()
    {
        return preserveSpacing;
    }


    /**
     * Set the editor kit.
     *
     * @param editorKit
     */
    @Override
    public void setEditorKit(XMLEditorKit editorKit)
    {
        super.setEditorKit(editorKit);
        if (cleaner != null)
        {
            // Keep the reused cleaner on the same editor kit as this operation.
            cleaner.setEditorKit(editorKit);
        }
    }


    /**
     * Find out whether the block was changed as a result of this operation.
     *
     * @return boolean
     */
    public boolean isChanged()
    {
        return changed;
    }


    /**
     * Do the edit.
     */
    @Override
    public void doEdit()
    {
        changed = false;
        // Only a block without inline content gets an NBSP; with a null block nothing happens and
        // changed stays false.
        if (block != null && !block.hasInlineContent2())
        {
            Document document = DomDisplayUtils.getDocument(block);

            // Create the cleaner if not done yet.
            if (cleaner == null)
            {
                cleaner = new InlineInsertion(getEditorKit());
                cleaner.setInsertFlag(false);
            }

            // Prepare the cleaner.
            cleaner.setBlock(block);
            // A new text node is created on every run, so a node inserted by an earlier run is
            // never reused.
            cleaner.setInsertNode(document.createTextNode(StringUtils.NBSP));
            if (fromEnd)
            {
                // The anchor decides the side: the end node when working from the end, the start
                // node otherwise.
                cleaner.setAnchorNode(block.getEndNode());
            }
            else
            {
                cleaner.setAnchorNode(block.getStartNode());
            }
            cleaner.setPreserveSpacing(preserveSpacing);

            // Items and the silent flag are copied on every run, so the caller's ranges are kept
            // up to date by the cleaner.
            cleaner.setItems(getItems());
            cleaner.setSilent(isSilent());

            cleaner.doEdit();

            // Done.
            if (cleaner.getInserted())
            {
                changed = true;
            }
        }
    }

}
