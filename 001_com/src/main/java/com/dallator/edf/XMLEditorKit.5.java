package com.dallator.edf;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockConfig;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.PseudoElementToolkit;
import com.dallator.xml.sourceloader.XMLSerializer;
import java.util.List;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;

/**
 * <p>The class XMLEditorKit provides various functions for XML based editor purposes.</p>
 */
public class XMLEditorKit extends BeanObject {

    /**
     * The MarkupLanguageConfig object provides config information for the used markup language.
     */
    private MarkupLanguageConfig markupLanguageConfig = new MarkupLanguageConfig();

    /**
     * The toolkit for inline elements.
     */
    private InlineToolkit inlineToolkit = new InlineToolkit(this);

    /**
     * A block toolkit takes care of blocks and block operations.
     */
    private BlockToolkit blockToolkit = new BlockToolkit(this);

    /**
     * The toolkit for container elements.
     */
    private ContainerToolkit containerToolkit = new ContainerToolkit(this);

    /**
     * The toolkit for lists.
     */
    private ListToolkit listToolkit = new ListToolkit(this);

    /**
     * The toolkit for tables.
     */
    private TableToolkit tableToolkit = new TableToolkit(this);

    /**
     * The toolkit for references like bookmark anchors.
     */
    private ReferenceToolkit referenceToolkit = new ReferenceToolkit(this);


    // Restriction checks -----------------------------------------------------------------------------------------------

    /**
     * Check a range if its editing is restricted. The restrictions can be specified in the last parameter.
     * @param ancestorContainer The ancestor container of the range.
     * @param startOffset The start offset of the range.
     * @param endOffset The end offset of the range.
     * @param restrictions The edit restrictions.
     * @return True when editing is restricted, false if not.
     */
    private boolean isRestrictedRange(Node ancestorContainer, int startOffset, int endOffset, RestrictionSet restrictions) {
        // A range whose start offset is not below its end offset never counts as restricted. The
        // end offset is exclusive: offsets 2 to 5 check the children at indexes 2, 3 and 4.
        if ((ancestorContainer != null) && (startOffset < endOffset)) {
            // The container's own getEditableInsideValue result is checked before any child. If it
            // matches, the children are not looked at.
            if (restrictions.contains(getEditableInsideValue(ancestorContainer))) {
                return true;
            }
            return isEditableSiblingRange(DOMToolkit.getChild(ancestorContainer, startOffset), DOMToolkit.getChild(ancestorContainer, endOffset - 1), restrictions);
        }
        return false;
    }

    /**
     * Check if a range of sibling elements is restricted.
     * @param startSibling The first sibling to be checked.
     * @param endSibling The last sibling.
     * @param restrictions The edit restrictions.
     * @return True when sibling elements are restricted, false if not.
     */
    private boolean isRestrictedSiblings(Node startSibling, Node endSibling, RestrictionSet restrictions) {
        // Both siblings must share one non-null parent. Siblings under different parents are
        // reported as not restricted.
        if ((startSibling != null) && (endSibling != null)) {
            Node parentNode = startSibling.getParentNode();
            if ((parentNode) != null && (endSibling.getParentNode() == parentNode)) {
                if (restrictions.contains(getEditableInsideValue(parentNode))) {
                    return true;
                }
                return isEditableSiblingRange(startSibling, endSibling, restrictions);
            }
        }
        return false;
    }

    /**
     * Check a range of sibling elements if its editing is restricted. The restrictions can be specified in the third parameter.
     * @param startSibling The first sibling to be checked.
     * @param endSibling The last sibling.
     * @param restrictions The edit restrictions.
     * @return True when sibling elements are restricted, false if not.
     */
    private boolean isEditableSiblingRange(Node startSibling, Node endSibling, RestrictionSet restrictions) {
        // Returns true as soon as one sibling's -ro-editable value is in the restriction set.
        // Returns false when either sibling is null.
        if ((startSibling != null) && (endSibling != null)) {
            CSSStyledDocument document = getStyledDocument();
            // Only -ro-editable is read here, not -ro-editable-inside. The walk follows next
            // siblings only. If endSibling does not come at or after startSibling, every following
            // sibling is checked, and the result is false unless one of them matches.
            for (Node sibling = startSibling; sibling != null; sibling = sibling.getNextSibling()) {
                PropertyInterface editableValue = document.getComputedStyle(sibling).getPropertyDeclaration("-ro-editable");
                if (editableValue != null) {
                    if (restrictions.contains(editableValue.getValue())) {
                        return true;
                    }
                }
                if (sibling == endSibling) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Check if the nodes from a start node up to an ancestor node are restricted.
     * @param startContainer The first node to be checked.
     * @param endContainer The ancestor node where the check ends.
     * @param restrictions The edit restrictions.
     * @param editable If true, the "-ro-editable-inside" and "-ro-editable" values of the end node are checked,
     *                 otherwise only its "-ro-editable-inside" value.
     * @return True when the range is restricted, false if not.
     */
    private boolean isEditableBetween(Node startContainer, Node endContainer, RestrictionSet restrictions, boolean editable) {
        // Returns false when either node is null or no styled document is available.
        if ((startContainer != null) && (endContainer != null)) {
            CSSStyledDocument document = getStyledDocument();
            if (document != null) {
                // Every node strictly below endContainer has both its -ro-editable-inside and
                // -ro-editable values checked, and the first match ends the walk. endContainer is
                // expected to be startContainer itself or one of its ancestors.
                for (; startContainer != endContainer; startContainer = startContainer.getParentNode()) {
                    ComputedCSSStyleDeclaration style = document.getComputedStyle(startContainer);
                    PropertyInterface editableValue = style.getPropertyDeclaration("-ro-editable-inside");
                    if (editableValue != null) {
                        if (restrictions.contains(editableValue.getValue())) {
                            return true;
                        }
                    }
                    editableValue = style.getPropertyDeclaration("-ro-editable");
                    if (editableValue != null) {
                        if (restrictions.contains(editableValue.getValue())) {
                            return true;
                        }
                    }
                }
                if (startContainer == endContainer) {
                    // With editable false, the end node counts only through
                    // getEditableInsideValue. With editable true, its declared -ro-editable-inside
                    // value is checked first and then getEditableValue.
                    if (!editable) {
                        return restrictions.contains(getEditableInsideValue(startContainer)); // Me or my children is restricted
                    }
                    PropertyInterface editableValue = document.getComputedStyle(startContainer).getPropertyDeclaration("-ro-editable-inside");
                    if (editableValue != null) {
                        if (restrictions.contains(editableValue.getValue())) {
                            return true;
                        }
                    }
                    return restrictions.contains(getEditableValue(startContainer)); // Only me is restricted
                }
            }
        }
        return false;
    }

    // DOM functions ----------------------------------------------------------------------------------------------------

    /**
     * Is used to create text DOM nodes.
     * @param data The text to be inserted in the new DOM object.
     * @return The new text DOM node.
     */
    public Text createTextNode(String data) {
        // Like the other node factories here, this returns null when no document is attached, so
        // callers must check the result.
        Document document = getDocument();
        if (document != null) {
            return document.createTextNode(data);
        }
        return null;
    }

    /**
     * Is used to create CDATA section DOM nodes.
     * @param data The text to be inserted in the new DOM object.
     * @return The new CDATA DOM node.
     */
    public CDATASection createCDATASection(String data) {
        Document document = getDocument();
        if (document != null) {
            return document.createCDATASection(data);
        }
        return null;
    }

    /**
     * Is used to create XML comment DOM nodes.
     * @param data The text to be inserted in the new DOM object.
     * @return The new XML comment DOM node.
     */
    public Comment createComment(String data) {
        Document document = getDocument();
        if (document != null) {
            return document.createComment(data);
        }
        return null;
    }

    /**
     * Is used to create XML processing instruction DOM nodes.
     * @param target The target data oft the processing instruction.
     * @param data The instruction data.
     * @return The new XML processing instruction DOM node.
     */
    public ProcessingInstruction createProcessingInstruction(String target, String data) {
        Document document = getDocument();
        if (document != null) {
            return document.createProcessingInstruction(target, data);
        }
        return null;
    }

    /**
     * Is used to create XML element DOM nodes.
     * @param name The tag name of the inserted XML element.
     * @return The new XML element DOM node.
     */
    public Element createElement(String name) {
        Document document = getDocument();
        if (document != null) {
            // A DOM Level 1 element has a null local name. hasDocumentRootName and
            // isParagraphElement compare local names, so they never match elements made here.
            // isLineBreakElement compares node names and still does.
            return document.createElement(name);
        }
        return null;
    }

    /**
     * Is used to create XML element DOM nodes.
     * @param context The context can be a Document or the context Element. This can be null to determine the owner document.
     * @param name The tag name of the inserted XML element.
     * @return The new XML element DOM node.
     */
    public Element createElement(Node context, String name) {
        Document document = DOMToolkit.getOwnerDocument(context);
        if (document == null) {
            document = getDocument();
        }
        if (document != null) {
            // The new element takes the namespace looked up from the context. It is created in the
            // context's owner document when there is one, otherwise in the current document.
            return document.createElementNS(DOMToolkit.lookupNamespaceURI(context), name);
        }
        return null;
    }

    /**
     * Is used to create document fragment DOM nodes.
     * @return The new document fragment DOM node.
     */
    public DocumentFragment createDocumentFragment() {
        Document document = getDocument();
        if (document != null) {
            return document.createDocumentFragment();
        }
        return null;
    }

    /**
     * Is used to create range oriented DOM objects.
     * @return The new BoundaryContainer object.
     */
    public Range createRange() {
        // Needs no document, so unlike the node factories above it never returns null.
        return new BoundaryContainer();
    }

    /**
     * Is used to create a new BoundaryPoint object.
     * @return The new generic BoundaryPoint object.
     */
    public BoundaryPoint createBoundaryPoint() {
        return new BoundaryPoint();
    }

    /**
     * Is used to create a new BoundaryPoint object at the start or end of a range.
     * @param range The range.
     * @param startPoint True for the start point, false for the end point.
     * @return The new BoundaryPoint object.
     */
    public BoundaryPoint createBoundaryPoint(Range range, boolean startPoint) {
        // Unlike getStartBoundaryPoint and getEndBoundaryPoint, a Block gets no special handling
        // here. The point comes straight from the range's start or end.
        return BoundaryPoint.create(range, startPoint);
    }

    /**
     * Creates a default empty paragraph element including a text node with a non breaking space.
     * @return The new XML element.
     */
    public Element createEmptyDefaultParagraph() {
        return createDefaultParagraph(StringToolkit.STRING_NBSP);
    }

    /**
     * Creates a default empty paragraph element including a text node with a non breaking space.
     * @param context The context can be a Document or the context Element. This can be null to determine the owner document.
     * @return The new XML element.
     */
    public Element createEmptyDefaultParagraph(Node context) {
        return createDefaultParagraph(StringToolkit.STRING_NBSP, context);
    }

    /**
     * Creates a default paragraph element including a text node with a non breaking space.
     * @return The new XML element.
     */
    public Element createDefaultParagraph() {
        return buildDefaultParagraph(StringToolkit.STRING_NBSP, null);
    }

    /**
     * Creates a default paragraph element with a text node containing the specified text.
     * @param text The text of the new text node which will be appended to the paragraph.
     * @return The new XML element.
     */
    public Element createDefaultParagraph(String text) {
        return buildDefaultParagraph(text, null);
    }

    /**
     * Creates a default paragraph element with a text node containing the specified text.
     * @param text The text of the new text node which will be appended to the paragraph.
     * @param context The context can be a Document or the context Element. This can be null to determine the owner document.
     * @return The new XML element.
     */
    public Element createDefaultParagraph(String text, Node context) {
        return buildDefaultParagraph(text, context);
    }

    private Element buildDefaultParagraph(String text, Node context) {
        Element paragraph = null;
        if (markupLanguageConfig != null) {
            String elementName = markupLanguageConfig.getDefaultParagraphElement();
            if (elementName != null) {
                if (context != null) {
                    paragraph = createElement(context, elementName);
                } else {
                    paragraph = createElement(elementName);
                }
                if (paragraph != null) {
                    // A null text returns the paragraph without any child.
                    if (text == null) {
                        return paragraph;
                    }
                    Text textNode = null;

                    // appendChild only accepts a node from the paragraph's own document, so the
                    // text node is created in the context's owner document.
                    Document document = getOwnerDocumentOrDefault(context);
                    if (document != null) {
                        textNode = document.createTextNode(text);
                    }
                    // If no text node could be made, the paragraph is dropped and null is
                    // returned.
                    if (textNode != null) {
                        paragraph.appendChild(textNode);
                        return paragraph;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the owner document of the context node, or the current document if no context is given.
     * @param context The context node or null.
     * @return The document to be used.
     */
    private Document getOwnerDocumentOrDefault(Node context) {
        if (context != null) {
            return DOMToolkit.getOwnerDocument(context);
        }
        return getDocument();
    }

    /**
     * Creates a default line break element.
     * @return The new XML element.
     */
    public Element createDefaultLineBreakElement() {
        if (markupLanguageConfig != null) {
            String elementName = markupLanguageConfig.getDefaultLineBreakElement();
            if (elementName != null) {
                return createElement(elementName);
            }
        }
        return null;
    }

    /**
     * Creates a default line break element.
     * @param context The context can be a Document or the context Element. This can be null to determine the owner document.
     * @return The new XML element.
     */
    public Element createDefaultLineBreakElement(Node context) {
        if (markupLanguageConfig != null) {
            String elementName = markupLanguageConfig.getDefaultLineBreakElement();
            if (elementName != null) {
                return createElement(context, elementName);
            }
        }
        return null;
    }

    /**
     * Creates a default paragraph or clones an existing paragraph element including all text formatting.
     * The selected text will be inserted inside the paragraph.
     * @param block The paragraph to be cloned or null.
     * @param text The text to be inserted or null.
     * @param newParagraph If this parameter is false and no block is given, no paragraph will be created.
     * @return The new cloned paragraph.
     */
    public Node cloneParagraph(Block block, String text, boolean newParagraph) {
        // This overload always wraps content from an anonymous block in a default paragraph.
        return cloneParagraph(block, text, true, newParagraph);
    }

    /**
     * Creates a default paragraph or clones an existing paragraph element including all text formatting.
     * The selected text will be inserted inside the paragraph.
     * @param block The paragraph to be cloned or null.
     * @param text The text to be inserted or null.
     * @param wrapAnonymousContent If true, the content cloned from an anonymous block is wrapped in a new default paragraph.
     * @param newParagraph If this parameter is false and no block is given, no paragraph will be created.
     * @return The new cloned paragraph.
     */
    public Node cloneParagraph(Block block, String text, boolean wrapAnonymousContent, boolean newParagraph) {
        // A missing text becomes a non-breaking space, so every result carries a non-empty text
        // node.
        if (text == null) {
            text = StringToolkit.STRING_NBSP;
        }
        if (block != null) {
            Node container = block.getBlockContainer();
            Node child = createTextNode(text);
            child = wrapInlineFormats(block.getFirstEditableElement(), container, child);
            if (child != null) {
                if (!block.isAnonymous()) {
                    // The shallow clone copies the block element's attributes but none of its
                    // children. The new text, wrapped in the inline formats, becomes its only
                    // child.
                    Element newParagraph1 = (Element) block.getBlockElement().cloneNode(false);
                    applyCloneRules(newParagraph1);
                    newParagraph1.appendChild(child);
                    return newParagraph1;
                }
                if (wrapAnonymousContent) {
                    // Passing null makes the default paragraph come back without a text node, so
                    // the content appended below is its only child.
                    Element newParagraph2 = createDefaultParagraph(null);
                    newParagraph2.appendChild(child);
                    return newParagraph2;
                }
            }
            // Reached for an anonymous block when wrapping is off, or when no text node could be
            // created. The caller then gets the bare text or inline structure, or null.
            return child;
        }
        // Without a block, newParagraph alone decides between a default paragraph and null.
        if (newParagraph) {
            return createDefaultParagraph(text);
        }
        return null;
    }

    /**
     * Wraps the child in clones of all inline format elements between the first editable element and the block container.
     */
    private Node wrapInlineFormats(BoundaryContainer firstEditableElement, Node blockContainer, Node child) {
        if ((firstEditableElement != null) && (blockContainer != null) && (child != null)) {
            Node ancestor = firstEditableElement.getCommonAncestorContainer();
            Node childStructure = child;
            // Walks up from the common ancestor of the first editable element to the block
            // container, leaving out the container itself. The innermost format is cloned first
            // and each later clone wraps the previous result, so nesting order is kept: for p > b
            // > i > text the result is b(i(text)). Ancestors that are not elements, or not
            // configured inline formats, are skipped. If the container is not an ancestor, the
            // walk ends at the top of the tree.
            while ((ancestor != null) && (ancestor != blockContainer)) {
                if ((ancestor.getNodeType() == Node.ELEMENT_NODE) && isInlineFormat(ancestor)) {
                    // The shallow clone keeps the element's name and attributes but none of its
                    // children, so only the new content ends up inside.
                    Node inlineElement = ancestor.cloneNode(false);
                    applyCloneRules(inlineElement);
                    inlineElement.appendChild(childStructure);
                    childStructure = inlineElement;
                }
                ancestor = ancestor.getParentNode();
            }
            return childStructure;
        }
        return child;
    }

    private boolean isInlineFormat(Node container) {
        InlineToolkit inlineToolkit = getInlineToolkit();
        // Linear scan over the configured inline formats. A node matches if any of them reports it
        // as the same format.
        for (int i = 0, n = inlineToolkit.getInlineFormatCount(); i < n; i++) {
            if (inlineToolkit.getInlineFormat(i).isSameFormat(container)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates document fragment with the clone of the list item.
     * @param block The list item element which will be cloned.
     * @return The created document fragment.
     */
    public DocumentFragment createListItemBreak(Block block) {
        // The list item is cloned shallowly, so the new item keeps its attributes but not its
        // content. The inner paragraph is built with wrapping off, so content from an anonymous
        // block goes straight into the item.
        if (block != null) {
            Node listItem = block.getListItem();
            if (listItem != null) {
                DocumentFragment fragment = createDocumentFragment();
                Node listItemClone = listItem.cloneNode(false);
                applyCloneRules(listItemClone);
                listItemClone.appendChild(cloneParagraph(block, StringToolkit.STRING_NBSP, false, true));
                fragment.appendChild(listItemClone);
                return fragment;
            }
        }
        // Without a block or a list item, a default list item is used. If none can be created, the
        // fragment is returned empty.
        DocumentFragment fragment = createDocumentFragment();
        final Element listItem = listToolkit.createDefaultListItem(StringToolkit.STRING_NBSP);
        if (listItem != null) {
            fragment.appendChild(listItem);
        }
        return fragment;
    }

    /**
     * The document root is defined inside the markup language config.
     * @return The document root containing all other nodes.
     */
    public Node getDocumentRoot() {
        return markupLanguageConfig.getDocumentRoot(getDocument());
    }

    /**
     * The document root is defined inside the markup language config.
     * @param document The used document object.
     * @return The document root containing all other nodes.
     */
    public Node getDocumentRoot(Document document) {
        return markupLanguageConfig.getDocumentRoot(document);
    }

    /**
     * @return Returns the document root as formatted XML string.
     */
    public String getDocumentRootString() {
        Node root = getDocumentRoot();
        if (root != null) {
            XMLSerializer serializer = new XMLSerializer();
            serializer.setEncoding("US-ASCII");
            // The separator is fixed to "\n", so the string does not depend on the platform's line
            // separator.
            serializer.setLineSeparator("\n");
            serializer.setPrettyPrint(true);
            return serializer.serialize(root);
        }
        return null;
    }

    /**
     * Checks if the specified node object is the document root element.
     * @param node The specified node object.
     * @return True if the specified node is the document root element.
     */
    public boolean hasDocumentRootName(Node node) {
        if (node != null) {
            String nodeName = node.getLocalName();
            if (nodeName != null) {
                // Compares the local name ignoring case, unlike isParagraphElement, which compares
                // exactly. A node without a local name never matches.
                if (nodeName.equalsIgnoreCase(markupLanguageConfig.getRootElement())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines if a given range is a node fragment of the root node.
     * @param range The range to be determined.
     * @return True if the range is a node fragment of the root node.
     */
    public boolean isDocumentRoot(Range range) {
        if (range != null) {
            Node node = RangeToolkit.getSingleNodeFragmentNode(range);
            return hasDocumentRootName(node);
        }
        return false;
    }

    // CSS functions ------------------------------------------------------------------------------------------------

    /**
     * Checks if the specified node has any default generated content.
     * @param context The specified context.
     * @return True if the specified node has any default generated content.
     */
    public boolean isGeneratedContent(Node context) {
        return PseudoElementToolkit.containsGeneratedContent(getStyledDocument(), context);
    }

    /**
     * Checks if the specified node has default generated content before the node.
     * @param context The specified context.
     * @return True if the specified node has default generated content before the node.
     */
    public boolean isGeneratedContentBefore(Node context) {
        return PseudoElementToolkit.containsGeneratedContentBefore(getStyledDocument(), context);
    }

    /**
     * Checks if the specified node has default generated content after the node.
     * @param context The specified context.
     * @return True if the specified node has default generated content after the node.
     */
    public boolean isGeneratedContentAfter(Node context) {
        return PseudoElementToolkit.containsGeneratedContentAfter(getStyledDocument(), context);
    }

    /**
     * Checks if the specified node has default generated inline content before the node.
     * @param context The specified context.
     * @return True if the specified node has default generated content before the node.
     */
    public boolean isGeneratedContentBeforeInline(Node context) {
        return PseudoElementToolkit.containsGeneratedInlineContentBefore(getStyledDocument(), context);
    }

    /**
     * Checks if the specified node has default generated inline content after the node.
     * @param context The specified context.
     * @return True if the specified node has default generated inline content after the node.
     */
    public boolean isGeneratedContentAfterInline(Node context) {
        return PseudoElementToolkit.containsGeneratedInlineContentAfter(getStyledDocument(), context);
    }

    /**
     * This function checks the computed "white-space" value of a text node.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "white-space" is "pre".
     */
    public boolean isPreformattedText(Node context) {
        // The computed value is compared as a numeric identifier, not as a keyword string.
        return (getComputedNumericalPropertyValue(context, "white-space") == 358);
    }

    /**
     * This function checks the computed "display" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "display" is "block"
     */
    public boolean isBlock(Node context) {
        return (getComputedNumericalPropertyValue(context, "display") == 204);
    }

    /**
     * This function checks the computed "position" value of a object.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "position" is "absolute".
     */
    public boolean isAbsolutePositioned(Node context) {
        return (getComputedNumericalPropertyValue(context, "position") == 300);
    }

    /**
     * This function checks the computed "display" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "display" is "inline".
     */
    public boolean isInline(Node context) {
        return (getComputedNumericalPropertyValue(context, "display") == 203);
    }

    /**
     * This function checks if a range contains only inline elements.
     * @param range The range to be determined if it completely contains only inline elements.
     * @return True if the range is inline.
     */
    public boolean isInline(Range range) {
        return (inlineToolkit.isInline(range));
    }

    /**
     * This function checks the computed "display" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "display" is "inline-block".
     */
    public boolean isInlineBlock(Node context) {
        return (getComputedNumericalPropertyValue(context, "display") == 207);
    }

    /**
     * This function checks the computed "position" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "position" marks the node as positioned.
     */
    public boolean isPositioned(Node context) {
        short position = getComputedNumericalPropertyValue(context, "position");
        // Three position identifiers count as positioned. 300 is also the one isAbsolutePositioned
        // tests, so an absolutely positioned node always counts as positioned too.
        return (position == 299) || (position == 300) || (position == 162);
    }

    /**
     * This function checks the computed "float" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value is "left" or "right".
     */
    public boolean isFloated(Node context) {
        short floated = getComputedNumericalPropertyValue(context, "float");
        // Accepts exactly the identifiers tested by isLeftFloated and isRightFloated, so this is
        // true whenever either of those is.
        return (floated == 159) || (floated == 157);
    }

    /**
     * This function checks the computed "float" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "float" is "left".
     */
    public boolean isLeftFloated(Node context) {
        return (getComputedNumericalPropertyValue(context, "float") == 159);
    }

    /**
     * This function checks the computed "float" value.
     * @param context The context can be a text node or an element or null if the default should be returned.
     * @return True if the computed value of "float" is "right".
     */
    public boolean isRightFloated(Node context) {
        return (getComputedNumericalPropertyValue(context, "float") == 157);
    }

    /**
     * Checks wether a element is a replaced element.
     * @param context The context node containing the element.
     * @return True if a replaced element was found in the context.
     */
    public boolean isReplacedElement(Node context) {
        if (context != null) {
            CSSStyledDocument document = getStyledDocument();
            if (document != null) {
                ComputedCSSStyleDeclaration style = document.getComputedStyle(context);
                // A node counts as replaced when its computed style yields a replaced-element
                // class string. A null context or a missing styled document gives false.
                return ReplacedElementProperty.getClassString(style) != null;
            }
        }
        return false;
    }

    /**
     * Determines if a given range is a node fragment of a paragraph element.
     * @param range The range to be determined.
     * @return True if the range is a node fragment of a paragraph element.
     */
    public boolean isParagraph(Range range) {
        return blockToolkit.isParagraph(range);
    }

    /**
     * Determines if a given node is a node of a paragraph element.
     * @param node The node to be determined.
     * @return True if the node is a paragraph element.
     */
    public boolean isParagraphElement(Node node) {
        if (node != null) {
            String localName = node.getLocalName();
            if (localName != null) {
                String[] paragraphElements = markupLanguageConfig.getParagraphElements();
                // Exact, case-sensitive match on the local name.
                for (String paragraphElement : paragraphElements) {
                    if (localName.equals(paragraphElement)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determines if a given range is a node fragment of a paragraph element.
     * @param range The range to be determined.
     * @return True if the range is a node fragment of a paragraph element.
     */
    public boolean isParagraphElement(Range range) {
        return isParagraphElement(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * Determines if a given range is a node fragment of a line break element.
     * @param range The range to be determined.
     * @return True if the range is a node fragment of a line break element.
     */
    public boolean isLineBreakElement(Range range) {
        return isLineBreakElement(RangeToolkit.getSingleNodeFragmentNode(range));
    }

    /**
     * Determines if a given node is a node of a line break element.
     * @param node The node to be determined.
     * @return True if the node is a line break element.
     */
    public boolean isLineBreakElement(Node node) {
        if (node != null) {
            String[] elements = markupLanguageConfig.getLineBreakElements();
            if (elements != null) {
                for (int i = 0; i < elements.length; i++) {
                    // Compares the full node name, which includes any prefix, rather than the
                    // local name.
                    if (StringToolkit.stringEquals(elements[i], node.getNodeName(), true)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determines if a given node is an empty block element.
     * @param node The node to be determined.
     * @return True if the node is an empty block element.
     */
    public boolean isEmptyBlockElement(Node node) {
        // The cheap checks (null, child nodes) run before the computed-style lookups. Paragraphs,
        // lists, the document root and replaced elements are never reported as empty blocks, even
        // when they have no children.
        return ((node != null) && (!node.hasChildNodes()) && (isBlock(node)) && (!isParagraphElement(node)) && (!listToolkit.isList(node)) && (!hasDocumentRootName(node)) && (!isReplacedElement(node)));
    }

    /**
     * Determines if a given range is containing an empty block element.
     * @param range The range to be determined.
     * @return True if the range is containing an empty block element.
     */
    public boolean isEmptyBlockElement(Range range) {
        return (range != null) && (isEmptyBlockElement(RangeToolkit.getSingleNodeFragmentNode(range)));
    }

    // Block functions ---------------------------------------------------------------------------------------------

    /**
     * Compares two ranges and returns <code>true</code> if the first range is earlier in the document.
     * @param range1 The first range.
     * @param range2 The second range.
     * @param withLastCharacter If true, equal ranges also count as earlier.
     * @return True if the first range is earlier in the document.
     */
    public boolean isEarlierElement(Range range1, Range range2, boolean withLastCharacter) {
        if (range1 != null && range2 != null) {
            if (withLastCharacter) {
                // Equality is decided by the range class's own equals. Only in this mode do equal
                // ranges count as earlier without comparing points.
                if (range1.equals(range2))
                    return true;
            }
            // range1 counts as earlier from its end point and range2's start point. A result of 0,
            // as when range1 ends exactly where range2 starts, also counts as earlier.
            return BoundaryPoint.compareBoundaryPoints(range2.getStartContainer(), range2.getStartOffset(), range1.getEndContainer(), range1.getEndOffset()) >= 0;
        }
        return false;
    }

    /**
     * Returns a range for the common ancestor element of two ranges.
     * @param range1 The first range.
     * @param range2 The second range.
     * @return A range containing the common ancestor, or null if there is none.
     */
    public BoundaryContainer getCAElement(BoundaryContainer range1, BoundaryContainer range2) {
        if ((range1 != null) && (range2 != null)) {
            // The result is the common ancestor of the two ranges' own common ancestors.
            Node caElement = DOMToolkit.getCommonAncestorContainer(range1.getCommonAncestorContainer(), range2.getCommonAncestorContainer());
            if (caElement != null) {
                return new BoundaryContainer(caElement);
            }
        }
        return null;
    }

    /**
     * Return a boundary point describing the start collapsed boundary point of this range or block.
     * @param range The range object for which the start point should be returned.
     * @return A start BoundaryPoint containing a range to the container object.
     */
    public BoundaryPoint getStartBoundaryPoint(Range range) {
        if (range != null) {
            if (range instanceof Block) {
                return ((Block) range).getStartPosition();
            }
            return BoundaryPoint.create(range, true);
        }
        return null;
    }

    /**
     * Return a boundary point describing the end collapsed boundary point of this range or block.
     * @param range The range object for which the end point should be returned.
     * @return A boundary point between the specified object and the boundary point containing a collapsed range to the end of the container object.
     */
    public BoundaryPoint getEndBoundaryPoint(Range range) {
        if (range != null) {
            if (range instanceof Block) {
                return ((Block) range).getEndPosition();
            }
            return BoundaryPoint.create(range, false);
        }
        return null;
    }

    /**
     * Return a boundary point describing the start or end collapsed boundary point of this range or block
     *  with the forward state specified.
     * @param range The range object for which the end point should be returned.
     * @param startPoint Flag to decide if the start or end boundary point should be returned.
     * @param forward The new forward state. This allows to switch the move direction of the boundary inside an inline node.
     * @return A BoundaryPoint with the specified forward state.
     */
    public BoundaryPoint getBoundaryPoint(Range range, boolean startPoint, boolean forward) {
        BoundaryPoint boundary;
        if (range != null) {
            // The start point gets the inverted flag and the end point gets the flag as given. For
            // example, forward true yields a start point with forwards false and an end point with
            // forwards true.
            if (startPoint) {
                boundary = getStartBoundaryPoint(range);
                if (boundary != null) {
                    boundary.setForwards(!forward);
                    return boundary;
                }
            } else {
                boundary = getEndBoundaryPoint(range);
                if (boundary != null) {
                    boundary.setForwards(forward);
                    return boundary;
                }
            }
        }
        return null;
    }

    /**
     * Return a boundary range covering the complete range of this range or block.
     * @param range The range object for which the range should be returned.
     * @return A BoundaryContainer containing the complete range of this object.
     */
    public BoundaryContainer getRangeForElement(Range range) {
        // A Block supplies its own block range. Any other range, including null, goes to the
        // BoundaryContainer constructor.
        if (range instanceof Block) {
            return ((Block) range).getBlockRange();
        }
        return new BoundaryContainer(range);
    }

    // Tracked Element Support Functions --------------------------------------------------------------------------

    /**
     * All ranges in the element list are locked.
     * @param elementList The element list containing all elements to be locked.
     */
    public void lockElements(ElementList elementList) {
        if (elementList != null) {
            int size = elementList.getSize();
            for (int i = 0; i < size; i++) {
                Object object = elementList.getElementAt(i);
                if (object instanceof BoundaryContainer) {
                    BoundaryContainer range = (BoundaryContainer) object;
                    // Text and CDATA fragments are skipped by both lock and unlock, so the two
                    // stay symmetric. Objects of any other type are ignored. The List overloads
                    // below follow the same rules and must be kept in step.
                    if (!range.isTextOrCDATAFragment()) {
                        range.lock(true);
                    }
                } else if (object instanceof BlockFragment) {
                    ((BlockFragment) object).lock();
                } else if (object instanceof BlockFragmentList) {
                    ((BlockFragmentList) object).lock();
                }
            }
        }
    }

    /**
     * All ranges in the element list are unlocked.
     * @param elementList The element list containing all elements to be unlocked.
     */
    public void unlockElements(ElementList elementList) {
        if (elementList != null) {
            int size = elementList.getSize();
            for (int i = 0; i < size; i++) {
                Object object = elementList.getElementAt(i);
                if (object instanceof BoundaryContainer) {
                    BoundaryContainer range = (BoundaryContainer) object;
                    if (!range.isTextOrCDATAFragment()) {
                        range.unlock();
                    }
                } else if (object instanceof BlockFragment) {
                    ((BlockFragment) object).unlock();
                } else if (object instanceof BlockFragmentList) {
                    ((BlockFragmentList) object).unlock();
                }
            }
        }
    }

    /**
     * All ranges in the list are locked.
     * @param elementList The list containing all elements to be locked.
     */
    public void lockElements(List elementList) {
        if (elementList != null) {
            int size = elementList.size();
            for (int i = 0; i < size; i++) {
                Object object = elementList.get(i);
                if (object instanceof BoundaryContainer) {
                    BoundaryContainer range = (BoundaryContainer) object;
                    if (!range.isTextOrCDATAFragment()) {
                        range.lock(true);
                    }
                } else if (object instanceof BlockFragment) {
                    ((BlockFragment) object).lock();
                } else if (object instanceof BlockFragmentList) {
                    ((BlockFragmentList) object).lock();
                }
            }
        }
    }

    /**
     * All ranges in the list are unlocked.
     * @param elementList The list containing all elements to be unlocked.
     */
    public void unlockElements(List elementList) {
        if (elementList != null) {
            int size = elementList.size();
            for (int i = 0; i < size; i++) {
                Object object = elementList.get(i);
                if (object instanceof BoundaryContainer) {
                    BoundaryContainer range = (BoundaryContainer) object;
                    if (!range.isTextOrCDATAFragment()) {
                        range.unlock();
                    }
                } else if (object instanceof BlockFragment) {
                    ((BlockFragment) object).unlock();
                } else if (object instanceof BlockFragmentList) {
                    ((BlockFragmentList) object).unlock();
                }
            }
        }
    }

    // Toolkits ----------------------------------------------------------------------------------------------------

    /**
     * Gets a suitable name for the type of a given range.
     * @param range The range to be compared.
     * @return A name describing the range.
     */
    public String getPresentableName(Range range) {
        if (range != null) {
            if (range instanceof Block) {
                Element blockElement = ((Block) range).getBlockElement();
                if (blockElement != null) {
                    BlockConfig blockConfig = blockToolkit.getConfig();
                    if (blockConfig != null) {
                        String name = blockConfig.getPresentableName(blockElement);
                        if (StringToolkit.hasContent(name)) {
                            return name;
                        }
                    }
                }
                // Every block whose config yields no name, including an anonymous block, is named
                // "Paragraph".
                return "Paragraph";
            }

            Node root = RangeToolkit.getSingleNodeFragmentNode(range);
            if (root != null) {
                // The first matching test wins, so the order decides the name of a node that
                // matches several kinds. Containers are tested before lists, and tables before
                // bookmark anchors.
                if (containerToolkit.isContainer(root)) {
                    return "Container";
                } else
                if (listToolkit.isList(root)) {
                    return "List";
                } else
                if (listToolkit.isListItem(root)) {
                    return "Item";
                } else {
                    // Tables
                    if (tableToolkit.isTable(root)) {
                        return "Table";
                    } else
                    if (tableToolkit.isTableGroup(root)) {
                        return "Group";
                    } else
                    if (tableToolkit.isTableRow(root)) {
                        return "Row";
                    } else
                    if (tableToolkit.isTableCell(root)) {
                        return "Cell";
                    } else
                    if (tableToolkit.isTableCaption(root)) {
                        return "Caption";
                    }
                    // Others
                    else
                    if (referenceToolkit.isBookmarkAnchor(root)) {
                        // A bookmark anchor is named by its id value rather than by a fixed label.
                        return referenceToolkit.getBookmarkAnchorIdValue(root);
                    } else
                    if (isEmptyBlockElement(root)) {
                        return "Empty Block";
                    } else
                    if (hasDocumentRootName(root)) {
                        return "Document";
                    }
                }
            }
        }

        // Also returned for a null range, or when the single-node fragment node is null.
        return "Unknown Element";
    }

}
