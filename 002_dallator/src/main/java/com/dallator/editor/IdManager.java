/*
 * Answers identifier questions for the editor's current document by delegating to that document's
 * ID registry, fetched anew on each call through the editor kit. When there is no kit, no document
 * or no registry, the lookups and creators return null and the checks return false. Beyond plain
 * delegation it maps an ID to an editing range and a range back to an ID. It creates an ID for a
 * range only when the range's node has none. It also holds a convertIdentifiers flag, announced as
 * a bound property, and an optional format descriptor that turns IDs into format values.
 */
package com.dallator.editor;

import com.dallator.edf.block.BlockRange;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.IdRegistry;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class IdManager extends BaseToolkit {

    public static final String convertIdentifiersProperty = "convertIdentifiers";
    public static final boolean convertIdentifiersDefault = false;

    private boolean convertIdentifiers = convertIdentifiersDefault;
    private FormatBase idFormatDescriptor;

    public IdManager(XMLEditorKit editorKit) {
        super(editorKit);
    }

    public void setConvertIdentifiers(boolean convertIdentifiers) {
        // Fires only on a real change, so listeners never receive equal old and new values.
        if (convertIdentifiers != this.convertIdentifiers) {
            boolean old = this.convertIdentifiers;
            this.convertIdentifiers = convertIdentifiers;
            firePropertyChange(convertIdentifiersProperty, old, convertIdentifiers);
        }
    }

    public boolean getConvertIdentifiers() {
        return convertIdentifiers;
    }

    public void setIdFormatDescriptor(FormatBase idFormatDescriptor) {
        this.idFormatDescriptor = idFormatDescriptor;
    }

    public FormatBase getIdFormatDescriptor() {
        return idFormatDescriptor;
    }

    /**
     * Returns null while no descriptor is set, so callers must handle a missing format.
     */
    public FormatValue createIdFormat(String id) {
        if (idFormatDescriptor != null) {
            return idFormatDescriptor.fromValue(id);
        }
        return null;
    }

    public FormatValue createEmptyIdFormat() {
        if (idFormatDescriptor != null) {
            return idFormatDescriptor.createDefaultFormat();
        }
        return null;
    }

    public Attr getAttrForId(String id) {
        IdRegistry idMap = getIdMap();
        if (idMap != null) {
            return idMap.getAttr(id);
        }
        return null;
    }

    public Node getNodeForId(String id) {
        IdRegistry idMap = getIdMap();
        if (idMap != null) {
            return idMap.getElement(id);
        }
        return null;
    }

    /**
     * A block node maps to its block range, but an empty block without a single element gets a
     * caret range on the node instead. An inline node maps to the block its parent forms at the
     * node's child index, and any other node gets a caret range on itself. An unknown ID gives
     * null.
     */
    public Range getElementForId(String id) {
        Node node = getNodeForId(id);
        if (node != null) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit.isBlock(node)) {
                // return the block
                BlockRange block = editorKit.getBlockToolkit().determineBlock(node, 0);
                if (block.getSingleElement() == null
                        && block.isEmptyBlock()) {
                    // an empty block without a single element
                    return new CaretRange(node);
                }
                return block;
            } else if (editorKit.isInline(node)) {
                return editorKit.getBlockToolkit().determineBlock(node.getParentNode(), DomUtil.getChildIndex(node));
            }
            return new CaretRange(node);
        }
        return null;
    }

    public String getIdForNode(Node node) {
        IdRegistry idMap = getIdMap();
        if (idMap != null) {
            return idMap.getId(node);
        }
        return null;
    }

    public Attr getIdAttrForNode(Node node) {
        IdRegistry idMap = getIdMap();
        if (idMap != null) {
            return idMap.findIdAttr(node);
        }
        return null;
    }

    /**
     * An element-boundary block yields null without asking the registry; another block is looked
     * up by its single element. Any other range is looked up by the node it selects.
     */
    public String getIdForElement(Range element) {
        if (element instanceof BlockRange) {
            BlockRange block = (BlockRange) element;
            if (block.isElementBoundary()) {
                return null;
            } else {
                return getIdForNode(block.getSingleElement());
            }
        } else {
            return getIdForNode(DomDisplayUtils.getSelectedNode(element));
        }
    }

    public String createId() {
        IdRegistry idMap = getIdMap();
        if (idMap != null) {
            return idMap.generateId();
        }
        return null;
    }

    /**
     * The proposed ID and the reserved set go to the registry unchanged; it decides how to make
     * the result unique.
     */
    public String createId(String proposedId, Set reservedIds) {
        IdRegistry idMap = getIdMap();
        if (idMap != null) {
            return idMap.makeUniqueId(proposedId, reservedIds);
        }
        return null;
    }

    /**
     * An ID the element already has is returned as is, so repeated calls on such an element agree.
     * Only an element without one gets a generated ID, and a null element gives null.
     */
    public String createIdForElement(Range element) {
        if (element != null) {
            String id = getIdForElement(element);
            if (id != null) {
                return id;
            } else {
                return createId();
            }
        }
        return null;
    }

    /**
     * Same as the one-argument form, but a missing ID is derived from proposedId, avoiding
     * reservedIds, instead of generated freely.
     */
    public String createIdForElement(Range element, String proposedId, Set reservedIds) {
        if (element != null) {
            String id = getIdForElement(element);
            if (id != null) {
                return id;
            } else {
                return createId(proposedId, reservedIds);
            }
        }
        return null;
    }

    /**
     * Validity and availability are separate registry checks, and both are false with no registry.
     */
    public boolean isIdValid(String id) {
        IdRegistry idMap = getIdMap();
        if (idMap != null) {
            return idMap.isValidId(id);
        }
        return false;
    }

    public boolean isIdAvailable(String id) {
        IdRegistry idMap = getIdMap();
        if (idMap != null) {
            return idMap.isAvailable(id);
        }
        return false;
    }

    /**
     * Asks the registry once through isUsableId instead of combining the two checks above.
     */
    public boolean isIdValidAndAvailable(String id) {
        IdRegistry idMap = getIdMap();
        if (idMap != null) {
            return idMap.isUsableId(id);
        }
        return false;
    }

    /**
     * Not cached, so a document change in the editor kit takes effect on the next call.
     */
    private IdRegistry getIdMap() {
        XMLEditorKit editorKit = getEditorKit();
        if (editorKit != null) {
            PSVIDocumentImplExt document = editorKit.getDocument();
            if (document != null) {
                return document.getIdMap();
            }
        }
        return null;
    }

}
