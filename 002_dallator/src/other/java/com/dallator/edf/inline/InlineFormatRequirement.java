package com.dallator.edf.inline;

import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.FormatBase;
import com.dallator.util.ElementNames;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;

import org.w3c.dom.Node;

/**
 * Requirement that is met when an inline format can be applied to the
 * fragments of the element list.
 *
 */
public class InlineFormatRequirement extends ElementListRequirement
{

    // ------------------ Attributes ------------------//

    /**
     * inline toolkit
     */
    private InlineToolkit inlineToolkit;

    /**
     * Format to test for; while it is null the requirement is never met.
     */
    private FormatBase formatDescriptor;


    /**
     * Create a new InlineFormatRequirement object.
     */
    public InlineFormatRequirement()
    {
    }


    /**
     * Create a new InlineFormatRequirement object.
     */
    public InlineFormatRequirement(ElementList elementList)
    {
        super(elementList);
    }


    /**
     * Create a new InlineFormatRequirement object.
     */
    public InlineFormatRequirement(ElementList elementList, ElementNames neededElements)
    {
        super(elementList, neededElements);
    }


    // ------------------ Public methods ------------------//

    /**
     * Set new inline toolkit
     *
     * @param itk new inline toolkit
     */
    public void setInlineToolkit(InlineToolkit itk)
    {
        // Recompute only on a real change, so setting the same toolkit again does no work.
        if (!GeneralUtils.isEqual(itk, inlineToolkit))
        {
            inlineToolkit = itk;
            updateBooleanValue();
        }
    }


    /**
     * Get inline toolkit
     *
     * @return inlineToolkit
     */
    public final InlineToolkit getInlineToolkit()
    {
        return inlineToolkit;
    }


    /**
     * Set new format descriptor
     *
     * @param fd new format descriptor
     */
    public void setFormatDescriptor(FormatBase fd)
    {
        if (!GeneralUtils.isEqual(formatDescriptor, fd))
        {
            formatDescriptor = fd;
            updateBooleanValue();
        }
    }


    /**
     * Get format descriptor
     *
     * @return formatDescriptor
     */
    public final FormatBase getFormatDescriptor()
    {
        return formatDescriptor;
    }


    /**
     * The requirement is met if at least one fragment exists and none of the
     * fragments already uses the format.
     */
    @Override
    protected boolean determineBooleanValue()
    {
        // The base check comes first; if it fails, no fragment is inspected.
        boolean result = super.determineBooleanValue();
        if (result)
        {
            // Stays false unless a fragment passes every check, so an empty list or a missing
            // list, descriptor or toolkit gives false.
            boolean condition = false;
            ElementList elements = getElementList();
            if (elements != null && formatDescriptor != null && inlineToolkit != null)
            {
                int size = elements.getSize();
                for (int i = 0;i < size;i++)
                {
                    // Each element is expected to be a BlockFragmentList; any other type throws
                    // ClassCastException.
                    final BlockFragmentList blockFragmentList = (BlockFragmentList) elements.getElementAt(i);
                    int fragments = blockFragmentList.size();
                    BlockRange brange = blockFragmentList.getBlock();
                    for (int j = 0;j < fragments;j++)
                    {
                        // Get the caret range.
                        CaretRange range = (CaretRange) blockFragmentList.get(j);

                        // If a caret is selected.
                        if (range.getCollapsed())
                        {
                            // Retrieve the format of the fragments before and after
                            // that caret. If the same node carries the format on
                            // both sides, the format is already applied.
                            Node container = range.getStartContainer();
                            int offset = range.getStartOffset();
                            // For a caret, look at the format on both sides of it; the backward
                            // lookup runs only if the forward side has the format.
                            Node forward = inlineToolkit.getNodeWithSameFormat(brange.getRangeForward(container,
                                        offset), brange, formatDescriptor);
                            if (forward != null)
                            {
                                Node backward = inlineToolkit.getNodeWithSameFormat(brange.getRangeBackward(container,
                                            offset), brange, formatDescriptor);
                                // Identity comparison: the caret counts as formatted only when the
                                // same node carries the format on both sides. Two different nodes
                                // with that format leave the requirement met.
                                if (forward == backward)
                                {
                                    // The caret position itself already uses this format.
                                    return false;
                                }
                            }
                        }

                        // A range is selected.
                        else
                        {
                            // Check if the whole range is already under the target format.
                            Node element = inlineToolkit.determineElementRefNode(range);
                            // The reference element of the range already has the format, so there
                            // is nothing left to apply.
                            if (element != null && formatDescriptor.matches(element))
                            {

                                // The target format already matches the element for that range.
                                return false;
                            }

                            // Check if one of the nodes in the range is already formatted with the
                            // format to apply.
                            Node node = inlineToolkit.getNodeWithSameFormat(range, brange, formatDescriptor);
                            if (node != null)
                            {
                                // At least one node is using the format.
                                return false;
                            }
                        }

                        // Reached only when this fragment passed its checks; one already formatted
                        // fragment anywhere makes the whole list fail.
                        condition = true;
                    }
                }
            }
            result = condition;
        }
        return result;
    }

}
