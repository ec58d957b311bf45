package com.dallator.edf.xhtml;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The MS Word Filter.
 */
public class MSWordHTMLImportFilter implements ImportFilter {

	/**
     * Stores the hr elements 
     */
    private ArrayList hrNodes;

    /*
     * (non-Javadoc)
     *
     * @see com.dallator.edf.transfer.ImportFilter#filterImportDocument(com.dallator.edf.transfer.ImportParam,
     *      com.dallator.edf.transfer.ImportResult)
     */
    public boolean filterImportDocument(ImportParam param,
            ImportResult importResult) {
        /*
         * Detect import of an MS Word HTML document
         */
        Document document = importResult.getDocument();
        // Detection looks only at the root element's attribute values, so Word HTML without an
        // Office namespace passes through unfiltered.
        if (hasMsOfficeNamespace(document)) {
            /*
             * Is MS Word
             */
            applyMSWordFilter(document, param.getComponent().getEditorKit());
        }

        /*
         * ... and continue processing the import
         */

        return false;
    }

    /**
     * Detects if the Document has an MSOffice namespace attribute at the
     * document element
     *
     * @param document the Document to test
     *
     * @return true if MSOffice namespace exists
     */
    private boolean hasMsOfficeNamespace(Document document) {
        if (document.getDocumentElement().hasAttributes()) {
            NamedNodeMap attributes = document.getDocumentElement()
                    .getAttributes();
            int len = attributes.getLength();
            for (int i = len - 1; i >= 0; i--)
                if (isMsOfficeAttr((Attr)attributes.item(i)))
                    return true;

        }

        return false;
    }

    /**
     * Determines whether the attribute corresponds to an MSOffice namespace
     * attribute
     *
     * @param attr the Attr to test
     *
     * @return true if this is an MSOffice namespace attribute
     */
    private boolean isMsOfficeAttr(Attr attr) {
        // Any attribute value containing "schemas-microsoft-com" counts, including xmlns
        // declarations such as the Office or Word namespace URIs.
        return attr.getNodeValue().indexOf("schemas-microsoft-com") > -1;
    }

    /**
     * Does the MSWord-specific filtering
     *
     * @param document the Document to filter
     * @param kit the kit to use during transformation step
     */
    protected void applyMSWordFilter(Document document, XMLEditorKit kit) {
        /*
         * Convert MS Office styled paragraphs into regular lists
         */
        new MSOfficeListConverter().convert(document);
        /*
         * Removes MS Office-specific elements and attributes and
         * collects hr elements.
         */
        filterDocument(document.getDocumentElement());
        /*
         * Move the collected hr elements out of their block ancestors
         */
        transformHRElements(kit);
    }

    /**
     * Recursively strips all elements with MS Office prefixes or attributes
     *
     * @param root the root Node to start from
     */
    protected void filterDocument(Node root) {

        if (root == null)
            return;
        // apply node-specific filtering
        boolean removedNode = cleanNode(root);
        // A removed node is not descended into, because its subtree has already left the document.
        if (removedNode)
            return;

        String localName = DOMToolkit.getLocalName(root);
        if (localName != null && localName.equalsIgnoreCase("hr")) {
            if(hrNodes == null)
                hrNodes = new ArrayList();
            hrNodes.add(root);
        }
        Node next;

        // The next sibling is saved first, because filtering can unwrap or remove the current
        // node.
        // If the node has left root, the walk resumes after its previous sibling so that any
        // unwrapped children are visited.
        for (Node node = root.getFirstChild(); node != null; node = next) {
            Node prev = node.getPreviousSibling();
            next = node.getNextSibling();
            filterDocument(node);
            if (node.getParentNode() != root)
                next = (prev != null) ? prev.getNextSibling() : root.getFirstChild();
        }

    }

    /**
     * Perform node-specific filtering on the specified node
     *
     * @param node the Node to clean
     *
     * @return true if the node, and its subtree, was removed from the Document
     */
    private boolean cleanNode(Node node) {
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            /*
             * Remove all elements with a prefix
             * Remove any attributes with a prefix
             */
            if (node.getPrefix() != null) {
                // A prefixed element is unwrapped and its children stay in the document. Returning
                // false lets the caller still recurse into the node's former children through the
                // sibling chain.
                DOMToolkit.removeNodeWithoutChildren(node);
                return false;
            } else if (node.hasAttributes()) {
                NamedNodeMap attributes = node.getAttributes();
                int len = attributes.getLength();
                // Attributes are removed from last to first, so removal does not shift indexes
                // still to be checked.
                for (int i = len - 1; i >= 0; i--) {
                    Attr attr = (Attr)attributes.item(i);
                    if (attr.getPrefix() != null)
                        ((Element)node).removeAttributeNode(attr);
                }
            }
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            // remove processing instructions
            DOMToolkit.remove(node);
            // Returning true stops recursion into the removed node.
            return true;
        }

        return false;
    }

    /*
     * Splits the cached hr elements (if any)
     *
     * @param kit the XMLEditorKit
     */
    protected void transformHRElements(XMLEditorKit kit) {
        if (hrNodes != null) {

            try {
                int hrLen = hrNodes.size();
                if (hrLen > 0) {

                    BlockLevelIterator iterator = kit.getBlockLevelIterator();
                    for (int i = 0; i < hrLen; i++) {

                        Node hrNode = (Node)hrNodes.get(i);
                        Node ancestor = iterator.getAncestorNode(hrNode,
                                BlockLevelConfig.EDIT_ROOTS);

                        if (ancestor != null) {

                            // In a container block the whole ancestor is replaced by the hr.
                            // Otherwise only the ancestor's child that holds the hr is replaced,
                            // which lifts the hr to just below the ancestor.
                            if (kit.isContainer(ancestor)) {
                                ancestor.getParentNode().replaceChild(hrNode,
                                        ancestor);

                            } else {
                                Node ancestorChild = DOMToolkit.getAncestorChild(
                                        hrNode, ancestor, false);

                                if (ancestorChild != null)
                                    ancestor.replaceChild(hrNode, ancestorChild);
                            }
                        }
                    }
                }
            } finally {
                // The list is cleared even on failure, so hr nodes from one import are never
                // handled again in the next.
                hrNodes.clear();
            }
        }
    }
}
