/*
 * Decides whether an inline format can still be applied to the current selection.
 * determineBooleanValue first needs the superclass check to pass. It then looks at every fragment
 * of every BlockFragmentList in the element list. A collapsed fragment fails when the editable
 * elements on both sides of it map to the same node with the format, and a non-collapsed one fails
 * when its own node or a toolkit-found node already has that format. Both setters trigger a
 * recomputation only when the value really changes.
 */
package com.dallator.edf.inline;

import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.util.IntegerSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Node;

/**
 * This requirement is fulfilled when there is at least one fragment across
 * all BlockFragmentLists and none of the fragments is already formatted
 * according to the FormatDescriptor.
 */
public class InlineFormatRequirement extends ElementListRequirement {
    // -> INSTANCE VARIABLES
    private InlineToolkit inlineToolkit;
    /**
     * When this or the toolkit is null, determineBooleanValue returns false.
     */
    private FormatDescriptor formatDescriptor;
    // <--

    // -> CONSTRUCTORS
    /**
     * Creates an empty InlineFormatRequirement.
     */
    public InlineFormatRequirement() {
    }

    /**
     * Creates an InlineFormatRequirement for the given ElementList.
     */
    public InlineFormatRequirement(ElementList elementList) {
        super(elementList);
    }

    /**
     * Creates an InlineFormatRequirement for the given ElementList.
     */
    public InlineFormatRequirement(ElementList elementList, IntegerSet recomputationTypes) {
        super(elementList, recomputationTypes);
    }
    // <--

    // -> PROPERTY ACCESS
    /**
     * Sets the InlineToolkit to use for this requirement.
     */
    public void setInlineToolkit(InlineToolkit inlineToolkit) {
        // objectEquals skips recomputation when the same or an equal toolkit is set again.
        if (!SystemToolkit.objectEquals(inlineToolkit, this.inlineToolkit)) {
            this.inlineToolkit = inlineToolkit;
            updateBooleanValue();
        }
    }

    /**
     * Gets the InlineToolkit used for this requirement.
     */
    public final InlineToolkit getInlineToolkit() {
        return inlineToolkit;
    }

    /**
     * Sets the FormatDescriptor to use for this requirement.
     */
    public void setFormatDescriptor(FormatDescriptor formatDescriptor) {
        if (!SystemToolkit.objectEquals(this.formatDescriptor, formatDescriptor)) {
            this.formatDescriptor = formatDescriptor;
            updateBooleanValue();
        }
    }

    /**
     * Gets the FormatDescriptor used for this requirement.
     */
    public final FormatDescriptor getFormatDescriptor() {
        return formatDescriptor;
    }
    // <--

    // -> PROTECTED METHODS
    protected boolean determineBooleanValue() {
        if (super.determineBooleanValue()) {
            ElementList elementList = getElementList();
            // A missing element list, descriptor or toolkit makes the requirement false rather
            // than failing.
            if (elementList != null && formatDescriptor != null && inlineToolkit != null) {
                boolean hasOneFragment = false;
                int elementCount = elementList.getSize();
                for (int i=0; i<elementCount; i++) {
                    // Every element is cast to BlockFragmentList, so the element list must hold
                    // only those.
                    BlockFragmentList fragmentList = (BlockFragmentList) elementList.getElementAt(i);
                    int fragmentCount = fragmentList.size();
                    Block block = fragmentList.getBlock();
                    for (int j=0; j<fragmentCount; j++) {
                        BoundaryContainer fragment = (BoundaryContainer) fragmentList.get(j);
                        // A collapsed fragment fails only if both the next and previous editable
                        // elements map to the same non-null node with this format, meaning it sits
                        // inside an already formatted run.
                        if (fragment.getCollapsed()) {
                            Node container = fragment.getStartContainer();
                            int offset = fragment.getStartOffset();

                            Node likeNode1 = inlineToolkit.getNodeWithSameFormat(block.getNextEditableElement(container, offset), block, formatDescriptor);
                            if (likeNode1 != null && likeNode1 == inlineToolkit.getNodeWithSameFormat(block.getPreviousEditableElement(container, offset), block, formatDescriptor)) {
                                return false;
                            }
                        } else {
                            // The fragment's own node is tested against the descriptor first, then
                            // the toolkit is asked for any node with the same format for the
                            // fragment.
                            Node formattedNode1 = inlineToolkit.getFragmentNode(fragment);
                            if (formattedNode1 != null && formatDescriptor.isSameFormat(formattedNode1)) {
                                return false;
                            }
                            Node formattedNode2 = inlineToolkit.getNodeWithSameFormat(fragment, block, formatDescriptor);
                            if (formattedNode2 != null) {
                                return false;
                            }
                        }

                        // Reached only for a fragment that is not yet formatted; any formatted
                        // fragment has already returned false.
                        hasOneFragment = true;
                    }
                }
                // For example, two lists with one unformatted fragment each give true, while lists
                // with no fragments at all give false.
                return hasOneFragment;
            }
        }
        return false;
    }

    // <--
}
