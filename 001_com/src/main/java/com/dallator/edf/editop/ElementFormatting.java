package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFormatting;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.dom.NodeRenaming;
import com.dallator.edf.format.Format;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeToolkit;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Element formatting applies a format to an element.
 */
public class ElementFormatting extends EditOperation {

    private Element element;
    private Range range;
    private Format format;
    private List formatList;

    private boolean performed;

    private XMLEditorKit currentEditorKit;
    private BlockFormatting blockFormatting;
    private NodeRenaming nodeRenaming;
    private ChangeInsertion changeInsertion;

    /**
     * Creates a new ElementFormatting operation with an edit model.
     */
    public ElementFormatting() {
        this(null);
    }

    /**
     * Creates a new ElementFormatting operation for an XMLEditorKit.
     *
     * @param editorKit the XMLEditorKit for this ElementFormatting operation
     */
    public ElementFormatting(XMLEditorKit editorKit) {
        super(editorKit, "Element Formatting");
    }

    /**
     * Sets the element that shall be formatted.
     *
     * @param element the element that shall be formatted
     */
    public void setElement(Element element) {
        this.element = element;
        // An element and a range are mutually exclusive targets; setting one clears the other.
        range = null;
    }

    /**
     * Returns the element that shall be formatted.
     *
     * @return the element that shall be formatted
     */
    public Element getElement() {
        return element;
    }

    /**
     * Sets the element that shall be formatted as <code>Range</code>.
     *
     * @param range the <code>Range</code> to format
     */
    public void setElement(Range range) {
        this.range = range;
        element = null;
    }

    /**
     * Sets the format that shall be applied to the element.
     *
     * @param format the format to apply
     */
    public void setFormat(Format format) {
        this.format = format;
        // A single format and a format list are mutually exclusive; if both were set through other
        // means, the single format would take precedence in performEditOperation.
        formatList = null;
    }

    /**
     * Returns the format that shall be applied to the element.
     *
     * @return the format to remove or to add
     */
    public Format getFormat() {
        return format;
    }

    /**
     * Sets a list of formats that shall be applied to the element.
     * The formats are applied in the given order. Each item must be of type <code>Format</code>.
     *
     * @param formatList the list of formats to be applied succesively
     */
    public void setFormatList(List formatList) {
        this.formatList = formatList;
        format = null;
    }

    /**
     * Returns a list of formats that shall be applied to the element (each item is of type <code>Format</code>).
     *
     * @return the lists of formats to be applied succesively
     */
    public List getFormatList() {
        return formatList;
    }

    /**
     * Sets this <code>ElementFormatting</code> operation's editor kit.
     *
     * @param editorKit this <code>ElementFormatting</code> operation's editor kit
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (blockFormatting != null) blockFormatting.setEditorKit(editorKit);
        if (nodeRenaming != null) nodeRenaming.setEditorKit(editorKit);
        if (changeInsertion != null) changeInsertion.setEditorKit(editorKit);
    }

    /**
     * Returns true if this <code>ElementFormatting</code> operation has been performed successfully, false otherwise.
     *
     * @return <code>true</code> if this <code>ElementFormatting</code> operation has been performed successfully, <code>false</code> otherwise
     */
    public boolean hasBeenPerformed() {
        return performed;
    }

    /**
     * Performs this <code>ElementFormatting</code> operation.
     */
    public void performEditOperation() {
        // performed stays true once any format in a list succeeds, so the result reports whether
        // at least one format took effect.
        resetPerformed();
        try {
            currentEditorKit = getEditorKit();
            if (format != null) {
                applyFormat(format);
            } else if (formatList != null) {
                for (int index = 0, count = formatList.size(); index < count; index++) {
                    applyFormat((Format) formatList.get(index));
                }
            }
        } finally {
            releaseEditorKit();
        }
    }

    private void applyFormat(Format format) {
        if (format != null) {
            if (element != null) {
                // Renaming can replace the element, so the returned node is kept and used by the
                // next format in the list.
                element = (Element) formatNode(element, format);
                // performed may already be true from an earlier format in the list, so this can
                // record a change even when the current format changed nothing.
                if (performed) recordChange(element);
            } else if (range != null) {
                if (range instanceof Block) {
                    ensureBlockFormatting();
                    blockFormatting.setBlock((Block) range);
                    blockFormatting.setFormat(format);
                    blockFormatting.setBoundaryContainerList(getBoundaryContainerList());
                    blockFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
                    blockFormatting.setRecorder(getRecorder());
                    blockFormatting.performEditOperation();
                    if (blockFormatting.hasBeenPerformed()) performed = true;
                } else {
                    Node node = RangeToolkit.getSingleNodeFragmentNode(range);
                    if (node != null) {
                        node = formatNode(node, format);
                        if (performed) recordChange(node);
                        // The range is reselected because renaming may have replaced the node it
                        // covered.
                        range.selectNode(node);
                    }
                }
            }
        }
    }

    private Node formatNode(Node node, Format format) {
        // Nodes whose format already matches, or which have no format for this descriptor, are
        // left alone and do not set performed.
        if (node != null &&
                (getIgnoreReadOnly() || !currentEditorKit.isRestrictedNode(node, false, RestrictionSet.NO_FORMATTING)) &&
                needsFormat(format, node)) {
            if (format.isValid()) {
                String nodeName = format.getNodeName();
                // The document root is never renamed, even when the format is defined by the node
                // name; the format is still added to it.
                if (format.getFormatDescriptor().usesNodeName() && !currentEditorKit.hasDocumentRootName(node)) {
                    ensureNodeRenaming();
                    nodeRenaming.setNode(node);
                    nodeRenaming.setNodeName(nodeName);
                    nodeRenaming.setBoundaryContainerList(getBoundaryContainerList());
                    nodeRenaming.performEditOperation();
                    node = nodeRenaming.getRenamedNode();
                }
                format.addFormat(node);
                performed = true;
            } else if (format.isEmpty()) {
                format.removeFormat(node);
                performed = true;
            }
        }
        return node;
    }

    private boolean needsFormat(Format format, Node node) {
        Format currentFormat = currentEditorKit.getFormatForNode(node, format.getFormatDescriptor());
        return currentFormat != null && !currentFormat.equals(format);
    }

    private void recordChange(Node node) {
        if (node != null) {
            Recorder recorder = determineRecorder();
            if (recorder != null) {
                ensureChangeInsertion();
                changeInsertion.setBoundaryContainerList(getBoundaryContainerList());
                changeInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
                changeInsertion.setRange(new BoundaryContainer(node));
                changeInsertion.setRecorder(recorder);
                changeInsertion.performEditOperation();
            }
        }
    }

    protected CaretUpdate createDefaultCaretUpdate() {
        return new CaretContextInfo();
    }

    private void resetPerformed() {
        performed = false;
    }

    private void releaseEditorKit() {
        currentEditorKit = null;
    }

    private void ensureBlockFormatting() {
        if (blockFormatting == null) {
            blockFormatting = new BlockFormatting(currentEditorKit);
        }
    }

    private void ensureNodeRenaming() {
        if (nodeRenaming == null) {
            nodeRenaming = new NodeRenaming(currentEditorKit);
            nodeRenaming.setIgnoreReadOnly(true);
        }
    }

    private void ensureChangeInsertion() {
        if (changeInsertion == null) {
            changeInsertion = new ChangeInsertion(currentEditorKit);
            changeInsertion.setType("ro-edf-change");
        }
    }
}
