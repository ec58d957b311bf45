package com.dallator.edf.inline;

import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.changes.ChangeDeletion;
import com.dallator.edf.changes.ChangeEntryList;
import com.dallator.edf.changes.ChangeOperation;
import com.dallator.edf.changes.ChangeOperation2;
import com.dallator.edf.changes.ChangePropertyList;
import com.dallator.edf.changes.ChangeType;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.Section;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.ranges.Range;

/**
 * Change type for inline formatting. Its apply operation deletes the changed
 * section and then applies the formats recorded in the change properties of
 * that section.
 *
 */
public class InlineFormatting extends ChangeType
{
    // ---------------------------------------------------------------------------//
    // InlineFormatCheck inner class //
    // ---------------------------------------------------------------------------//

    final static class InlineFormatCheck extends ChangeOperation2
    {

        // ------------------ Attributes ------------------//

        /**
         * flag to indicate whether the deletion was successful
         */
        private boolean applied;

        // ------------------ Public methods ------------------//

        /**
         * Indicate whether the deletion was successful.
         */
        @Override
        public boolean isApplied()
        {
            return applied;
        }


        /**
         * Implements the algorithm.
         */
        @Override
        public void doEdit()
        {

            // Reset first, so a missing section reports the change as not applied.
            applied = false;
            Section s = getSection();
            if (s != null)
            {
                ChangeDeletion ca = new ChangeDeletion(getEditorKit());
                ca.setItems(getItems());
                ca.setSilent(isSilent());
                ca.setRange(s);
                ca.doEdit();
                // Applied means exactly that the deletion succeeded.
                applied = ca.isSucceeded();
            }
        }
    }

    // ---------------------------------------------------------------------------//
    // InlineFormatApply inner class //
    // ---------------------------------------------------------------------------//


    final static class InlineFormatApply extends ChangeOperation
    {

        // ------------------ Attributes ------------------//

        /**
         * flag to indicate whether the deletion was successful
         */
        private boolean changed;


        // ------------------ Public methods ------------------//

        /**
         * Indicate whether the change was applied.
         */
        @Override
        public boolean isApplicable()
        {
            return changed;
        }


        /**
         * Implements the algorithm.
         */
        @Override
        public void doEdit()
        {

            changed = false;

            // Make sure we have a valid formatting range.
            Section s = this.getRange();
            if (s != null)
            {

                // Initialize the list of ranges to keep up to date.
                ArrayList ranges = new ArrayList();
                List list = this.getItems();
                if (list != null)
                {
                    // The caller's item list becomes one entry beside the section range, so both
                    // are updated during the edits.
                    ranges.add(list);
                }

                // Create a range covering the section.
                CaretRange mark = new CaretRange();
                // The range is created before the deletion, so it is adjusted by it and still
                // marks where the formats go afterwards.
                Range r = s.createRange(mark, true, true);
                ranges.add(r);
                // Collect formats before the whole range gets deleted.
                FormatValue[] formats = this.collectFormats(s);
                // Delete the current selection.
                ChangeDeletion deletion = new ChangeDeletion(this.getEditorKit());
                // Formats were collected above, before the deletion, because they are looked up by
                // the section that the deletion changes.
                deletion.setItems(ranges);
                deletion.setSilent(this.isSilent());
                deletion.setRange(s);
                deletion.doEdit();

                if (deletion.isSucceeded())
                {
                    // Set as soon as the deletion succeeds, even when no formats are found or no
                    // blocks are collected.
                    changed = true;

                    // Collect the list of blocks and ranges.
                    ElementList elements = collectBlocks(r);
                    // Apply the formatting to the list of blocks and ranges.
                    if (elements != null && formats != null)
                    {

                        // Apply the format to each fragment for each block.
                        int blocks = elements.getSize();
                        if (blocks > 0)
                        {
                            // One formatting operation is reused for every block, sharing the same
                            // ranges and formats.
                            InlineFormatting2 operation = new InlineFormatting2(this.getEditorKit());
                            operation.setItems(ranges);
                            operation.setSilent(this.isSilent());
                            operation.setFormats(formats);
                            // Blocks are visited from last to first, so a later block is formatted
                            // before any earlier block is touched.
                            for (int i = blocks - 1;i >= 0;i--)
                            {
                                BlockFragmentList list1 = (BlockFragmentList) elements.getElementAt(i);
                                operation.setBlock(list1.getBlock());
                                operation.setRange(list1.getRange());
                                operation.doEdit();
                            }
                        }

                    }

                }

            }

        }


        // ------------------ Private methods ------------------//

        /**
         * Retrieve the list of blocks with the list of fragments impacted by the
         * formatting operation.
         *
         * @param range the range to format.
         * @return an element list of {@link BlockFragmentList}.
         */
        private ElementList collectBlocks(Range range)
        {

            ArrayList<BlockFragmentList> blocks = new ArrayList<BlockFragmentList>();
            InlineToolkit itk = getEditorKit().getInlineToolkit();
            itk.collectBlockFragmentLists(range, blocks, false);
            return new DefaultElementList(blocks, null);

        }


        /**
         * Collect the formatting to apply to a selection.
         *
         * @param range the range to format
         * @return an array of format values.
         */
        private FormatValue[] collectFormats(Section range)
        {

            // Retrieve all change entries matching the selection.
            ChangePropertyList changes = getPropertyList();
            if (changes != null)
            {
                ChangeEntryList values = changes.getProperty(range);
                if (values != null)
                {
                    int n = values.size();
                    if (n > 0)
                    {
                        // One value per change entry, in the order of the entry list.
                        FormatValue[] formats = new FormatValue[n];
                        for (int i = 0;i < n;i++)
                        {
                            formats[i] = values.get(i).getValue();
                        }
                        return formats;
                    }
                }
            }
            // Returns null when there are no properties or entries; the apply step then formats
            // nothing.
            return null;

        }

    }



    /**
     * Create a new {@link InlineFormatting} object.
     *
     * @see com.dallator.edf.changes.ChangeOperation
     */
    public InlineFormatting()
    {
    }


    /**
     * Get the description.
     *
     * @return the change description
     * @see ChangeType#getDescription()
     */
    @Override
    public String getDescription()
    {
        return "Inline Formatting";
    }


    /**
     * Indicate whether this change type is a deletion.
     *
     * @return always true
     */
    @Override
    public boolean isDeletion()
    {
        // Counts as a deletion because applying it deletes the section before formatting.
        return true;
    }


    /**
     * Create the operation.
     *
     * @return the operation object
     * @see ChangeType#createOperation()
     */
    @Override
    public ChangeOperation2 createOperation()
    {
        // The check operation only deletes the section; formats are applied by the operation from
        // getOperation.
        return new InlineFormatCheck();
    }


    /**
     * Get whether the change is collapsible.
     *
     * @return the collapsible status of the operation
     */
    @Override
    public boolean isCollapsible()
    {
        return true;
    }


    /**
     * Create the operation that deletes the section and applies the formats.
     *
     * @return the operation object
     */
    @Override
    public ChangeOperation getOperation()
    {
        return new InlineFormatApply();
    }
}
