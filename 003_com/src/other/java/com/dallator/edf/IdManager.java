package com.dallator.edf;

import com.dallator.edf.block.BlockElement;
import com.dallator.edf.format.IdFormat;
import com.dallator.edf.format.IdFormatDescriptor;
import com.dallator.util.dom.IdMap;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.RangeUtils;
import com.dallator.util.dom.ElementRange;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Used for managing id's, their formats (format objects) and generation of
 * values.
 */
public class IdManager extends BaseToolkit {

    /** Constant for convert identifiers toolkit property change. */
    public static final String CONVERT_IDENTIFIERS_PROPERTY = "convertIdentifiers";

    /**
     * Default value for convert identifiers property.
     */
    public static final boolean defaultConvertIdentifiers = false;

    /** Constant for convert identifiers flag. */
    private boolean convertIdentifiers = defaultConvertIdentifiers;
    /** The current id format descriptor, if set. */
    private IdFormatDescriptor idFormatDescriptor;

    /**
     * Create a new toolkit.
     *
     * @param editorKit the editor-kit that uses this toolkit.
     */
    public IdManager(XMLEditorKit editorKit) {
        super(editorKit);
    }

    /**
     * Sets whether identifiers should be converted. Fires a property change
     * if the value changes.
     *
     * @param convertIdentifiers true to indicate identifiers should be
     *                           converted.
     */
    public void setConvertIdentifiers(boolean convertIdentifiers) {
        // The event fires only on an actual change, so setting the same value twice notifies no
        // one.
        if (convertIdentifiers != this.convertIdentifiers) {
            boolean old = this.convertIdentifiers;
            this.convertIdentifiers = convertIdentifiers;
            firePropertyChange(CONVERT_IDENTIFIERS_PROPERTY, old, convertIdentifiers);
        }
    }

    /**
     * Returns indication of whether identifiers should be converted.
     *
     * @return true to indicate identifiers should be converted.
     */
    public boolean getConvertIdentifiers() {
        return this.convertIdentifiers;
    }

    /**
     * Set the id format descriptor.
     *
     * @param idFormatDescriptor the id format descriptor.
     */
    public void setIdFormatDescriptor(IdFormatDescriptor idFormatDescriptor) {
        this.idFormatDescriptor = idFormatDescriptor;
    }

    /**
     * Returns the id format descriptor.
     *
     * @return the id format descriptor.
     */
    public IdFormatDescriptor getIdFormatDescriptor() {
        return idFormatDescriptor;
    }

    /**
     * Creates id format from formatted string, according to the specified
     * id format descriptor.
     *
     * @param formattedValue the id format string
     * @return created id format from the specified format string, or null
     *         if no descriptor is set.
     */
    public IdFormat createIdFormat(String formattedValue) {
        // Every factory and lookup below returns null, or false for tests, when its backing object
        // is missing, instead of throwing.
        return idFormatDescriptor != null ? idFormatDescriptor.createIdFormat(formattedValue) : null;
    }

    /**
     * Creates an empty id format.
     *
     * @return created empty id format, or null if no descriptor is set.
     */
    public IdFormat createEmptyIdFormat() {
        return idFormatDescriptor != null ? idFormatDescriptor.createEmptyIdFormat() : null;
    }

    /**
     * Get the attribute whose value is the specified id.
     *
     * @param id the value to find element for.
     * @return the attribute whose value is the id of the specified node.
     */
    public Attr getAttrForId(String id) {
        IdMap idMap = getIdMap();
        return idMap != null ? idMap.getAttrForId(id) : null;
    }

    /**
     * Get the node associated with the specified identifier.
     *
     * @param id the id value.
     * @return the node associated with the specified identifier.
     */
    public Node getNodeForId(String id) {
        IdMap idMap = getIdMap();
        return idMap != null ? idMap.getNodeForId(id) : null;
    }

    /**
     * Gets a range for the element identified by the specified identifier
     *
     * @param id the id value.
     * @return a range for the element identified by the specified identifier
     */
    public Range getElementForId(String id) {
        Node node = getNodeForId(id);
        if (node != null) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit.isBlock(node)) {
                // Block nodes are returned as their block element so callers get block-level
                // ranges. An implicit block with no element of its own falls back to a plain range
                // over the node.
                BlockElement block = editorKit.getBlockToolkit().determineBlock(node, 0);
                if (block.getElement() == null && block.isImplicit()) {
                    return new ElementRange(node);
                }
                return block;
            } else if (editorKit.isInline(node)) {
                // An inline node is resolved to the block around it by its parent and its index,
                // so the range covers the surrounding block rather than the inline alone.
                return editorKit.getBlockToolkit().determineBlock(node.getParentNode(), NodeUtils.getIndex(node));
            }
            return new ElementRange(node);
        }
        return null;
    }

    /**
     * Get the identifier associated with the specified node, that is value of
     * matching attribute node.
     *
     * @param node the node on which the identifier is required.
     * @return the identifier associated with the specified node, that is value of
     *         matching attribute.
     */
    public String getIdForNode(Node node) {
        IdMap idMap = getIdMap();
        return idMap != null ? idMap.getIdForNode(node) : null;
    }

    /**
     * Get the identifier attribute node associated with the specified node.
     *
     * @param node the node on which the identifier is required.
     * @return the attribute associated with the specified node or null if not any.
     */
    public Attr getIdAttrForNode(Node node) {
        IdMap idMap = getIdMap();
        return idMap != null ? idMap.getIdAttrForNode(node) : null;
    }

    /**
     * Gets id for the specified element
     *
     * @param range the element whose identifier should be retrieved
     * @return Id for the specified element
     */
    public String getIdForElement(Range range) {
        if (range instanceof BlockElement) {
            BlockElement blockElement = (BlockElement) range;
            // Anonymous blocks never have an identifier.
            if (blockElement.isAnonymous()) {
                return null;
            }
            return getIdForNode(blockElement.getElement());
        }
        return getIdForNode(RangeUtils.getSingleNode(range));
    }

    /**
     * Generates new identifier value.
     *
     * @return a new ID value.
     */
    public String createId() {
        IdMap idMap = getIdMap();
        return idMap != null ? idMap.createId() : null;
    }

    /**
     * Generates new identifier value respecting the specified prefix and set
     * of other identifiers.
     *
     * @param prefix the prefix for the values.
     * @param ids the set of values to use when checking availability.
     * @return the newly formed identifier.
     */
    public String createId(String prefix, Set ids) {
        IdMap idMap = getIdMap();
        return idMap != null ? idMap.createId(prefix, ids) : null;
    }

    /**
     * Returns the existing identifier of the specified element, or generates
     * a new one if it has none.
     *
     * @param range the element that should get an identifier.
     * @return the ID value for the specified element, or null if range is null.
     */
    public String createIdForElement(Range range) {
        if (range != null) {
            String id = getIdForElement(range);
            // An existing identifier is kept and never replaced. A new one is generated but not
            // assigned to the element here.
            return id != null ? id : createId();
        }
        return null;
    }

    /**
     * Works as {@link #createIdForElement(Range)}.
     *
     * @param range the element that should get an identifier.
     * @param prefix the prefix for the values.
     * @param ids the set of values to use when checking availability.
     * @return the ID value for the specified element based on a given prefix and set of identifiers.
     */
    public String createIdForElement(Range range, String prefix, Set ids) {
        if (range != null) {
            String oldId = getIdForElement(range);
            // The prefix and id set are used only when a new value must be generated; an existing
            // id is returned even if it does not match the prefix.
            return oldId != null ? oldId : createId(prefix, ids);
        }
        return null;
    }

    /**
     * Test if the specified value is usable as an identifier for current
     * format. Use {@link #isIdAvailable(String)} to check whether it is
     * unused.
     *
     * @param id the value to test for validity in current document.
     * @return true iff the specified id is suitable to be used as an id in
     * current document.
     */
    public boolean isIdValid(String id) {
        IdMap idMap = getIdMap();
        // With no document loaded, every id counts as invalid and unavailable.
        return idMap != null ? idMap.isIdValid(id) : false;
    }

    /**
     * Test if the specified value is not in use, so it is free to be used
     * as an identifier. Use {@link #isIdValid(String)} to check whether it
     * is valid.
     *
     * @param id the value to test for uniqueness in current document.
     * @return true iff the specified id is not in use.
     */
    public boolean isIdAvailable(String id) {
        IdMap idMap = getIdMap();
        return idMap != null ? idMap.isIdAvailable(id) : false;
    }

    /**
     * Test if the specified value is both valid and not in use.
     *
     * @param id the value to test for uniqueness/validity in current
     * document.
     * @return true iff the specified id is valid and available.
     */
    public boolean isIdValidAndAvailable(String id) {
        IdMap idMap = getIdMap();
        return idMap != null ? idMap.isIdValidAndAvailable(id) : false;
    }

    private IdMap getIdMap() {
        XMLEditorKit editorKit = getEditorKit();
        if (editorKit != null) {
            PSVIDocumentImplExt document = editorKit.getDocument();
            if (document != null) {
                // The id map is read from the kit's current document on each call, so after a
                // document change these methods work against the new document.
                return document.getIdMap();
            }
        }
        return null;
    }
}
