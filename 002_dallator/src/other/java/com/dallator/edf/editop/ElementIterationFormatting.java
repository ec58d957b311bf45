package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFormatAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.CaretRange;

import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This operation allows to apply a single format descriptor to
 * a selection of elements with a given aggregate format.
 */
public class ElementIterationFormatting extends EditOperation {

    /**
     * The objects to format.
     */
    private Collection objects;

    /**
     * Contains the guiding format for selecting elements.
     */
    private FormatValue format;

    /**
     * Contains the set of formats used to map the existing formats.
     */
    private FormatMapper formatSet;

    /**
     * Contains the editor kit for the current operation.
     */
    private XMLEditorKit currentEditorKit;

    /**
     * An operation for performing element formatting.
     */
    private ElementFormattingOperation2 elementOperation;

    /**
     * An operation for performing block formatting.
     */
    private BlockFormatAction blockOperation;

    /**
     * Creates a new format iteration operation.
     */
    public ElementIterationFormatting() {
        // This constructor leaves the editor kit null, so doEdit does nothing until one is set.
        this(null);
    }

    /**
     * Creates a new format iteration for the given editor kit.
     *
     * @param editorKit the editor kit to perform this operation on.
     */
    public ElementIterationFormatting(XMLEditorKit editorKit) {
        super(editorKit, "Element Iteration Formatting");

    } // ElementIterationFormatting

    /**
     * Defines the objects to format.
     *
     * @param objects a collection of elements, block ranges or ranges to format.
     */
    public void setObjects(Collection objects) {
        this.objects = objects;

    } // setObjects

    /**
     * Returns the selection of objects to format.
     *
     * @return a collection of elements, block ranges or ranges to format.
     */
    public Collection getObjects() {
        return objects;

    } // getObjects

    /**
     * Defines the guiding format for selecting elements.
     *
     * @param format the format to use to determine objects
     *    and fragments to format.
     */
    public void setFormat(FormatValue format) {
        this.format = format;

    } // setFormat

    /**
     * Returns the guiding format for selecting elements.
     *
     * @return the format to use to determine objects and
     *    fragments to format.
     */
    public FormatValue getFormat() {
        return format;

    } // getFormat

    /**
     * Defines the set of compatible formats.
     * The set of format maps is used to map the existing formats of the
     * objects to the formats to apply.
     *
     * @param formatSet a set of format maps to consider for this operation.
     */
    public void setFormatSet(FormatMapper formatSet) {
        this.formatSet = formatSet;

    } // setFormatSet

    /**
     * Returns the set of compatible formats.
     * The set of format maps is used to map the existing formats of the
     * objects to the formats to apply.
     *
     * @return a set of format maps to consider for this operation.
     */
    public FormatMapper getFormatSet() {
        return formatSet;

    } // getFormatSet

    /**
     * Defines the editor kit to perform this operation on.
     *
     * @param editorKit the editor kit to edit.
     */
    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);

        // Inform element operation.
        if (elementOperation != null)
            elementOperation.setEditorKit(editorKit);

        // Inform block operation.
        if (blockOperation != null)
            blockOperation.setEditorKit(editorKit);

    } // setEditorKit

    /**
     * Iterates the selection and applies the user-specified format
     * to each object.
     */
    @Override
    public void doEdit() {

        beginIteration();
        try {

            // Fetch global editor kit.
            currentEditorKit = getEditorKit();

            // Ignore editing with mandatory settings missing.
            if (objects == null || format == null || formatSet == null || currentEditorKit == null)
                return;

            // Instantiate cached operations.
            ensureElementOperation();
            // The element operation is shared by Element items and by CaretRange items that
            // resolve to an Element.
            elementOperation.setReadItems(readItems());
            elementOperation.setRecorder(getRecorder());
            elementOperation.setSilent(isSilent());

            // Iterate all nodes and ranges in the selection set.
            for (Iterator iter = objects.iterator(); iter.hasNext(); ) {
                Object obj = iter.next();

                // Resolve elements to formats.
                if (obj instanceof Element) {

                    // Resolve existing format.
                    Element element = (Element)obj;
                    FormatValue nodeFormat = currentEditorKit.getFormatForNode(element, format);
                    // A null from the mapper means the element's format is not in the set, so the
                    // element is skipped.
                    FormatValue base = formatSet.map(nodeFormat);
                    if (base != null) {

                        // Apply format to element.
                        elementOperation.setElement(element);
                        elementOperation.setFormat(base);
                        elementOperation.doEdit();
                    }
                }

                // Resolve block fragments for iteration.
                else if (obj instanceof BlockRange) {

                    // Determine permissible format for fragment.
                    BlockRange range = (BlockRange)obj;
                    FormatValue nodeFormat = currentEditorKit.getFormatForBlock(range, format);
                    FormatValue base = formatSet.map(nodeFormat);
                    if (base != null) {
                        // The block operation is created only when a block actually needs
                        // formatting, and it is reconfigured for each block.
                        ensureBlockOperation();

                        // Apply block formatting setup.
                        blockOperation.setBlock(range);
                        blockOperation.setFormat(base);
                        blockOperation.setReadItems(readItems());
                        blockOperation.setRecorder(getRecorder());
                        blockOperation.setSilent(isSilent());
                        blockOperation.doEdit();
                    }
                }

                // Resolve general ranges to the formats of their elements.
                else if (obj instanceof CaretRange) {
                    // Only ranges whose node is an Element are formatted; ranges over text or
                    // other nodes are ignored.
                    Node node = ((CaretRange)obj).getNode();

                    // Resolve existing format.
                    if (node instanceof Element) {
                        Element element = (Element)node;
                        FormatValue nodeFormat = currentEditorKit.getFormatForNode(element, format);
                        FormatValue base = formatSet.map(nodeFormat);
                        if (base != null) {

                            // Apply format to element.
                            elementOperation.setElement(element);
                            elementOperation.setFormat(base);
                            elementOperation.doEdit();
                        }
                    }
                }
            }
        } finally {

            // The editor kit reference is cleared even on an early return or an exception.
            finishIteration();
        }

    } // doEdit

    /**
     * Creates and returns a caret link for this operation.
     *
     * @return a caret selection operation.
     */
    @Override
    protected CaretEditObserver createCaretLink() {

        return new CaretSelectionOperation();

    } // createCaretLink

    /**
     * Called before the iteration; does nothing.
     */
    private void beginIteration() {
    }

    /**
     * Clears the temporary state after the iteration.
     */
    private void finishIteration() {

        // Clear temporary settings.
        currentEditorKit = null;

    } // finishIteration

    // Ensure that the cached format operation is in place and
    // ready to accept invocations.
    private void ensureElementOperation() {

        if (elementOperation == null)
            elementOperation = new ElementFormattingOperation2(currentEditorKit);
    }

    // Ensure that the cached block operation is in place
    // and ready to accept invocations.
    private void ensureBlockOperation() {
        if (blockOperation == null)
            blockOperation = new BlockFormatAction(currentEditorKit);
    }

} // ElementIterationFormatting
