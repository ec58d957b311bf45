/*
 * Turns a DOM node and its subtree into calls on a Printer. Each node and each specified attribute
 * first passes through an optional LSSerializerFilter, and doctype output follows the mode and
 * source settings. serialize stores the Printer and starts a recursion: serializeNode handles one
 * node and serializeChildren walks its children in sibling order. Each accepted node pushes a
 * reused NodeState, and popping it folds that state into the parent's; line breaks before nodes
 * and end tags are chosen from these records. Update-list positions become boundary points at the
 * child offset they name within their container.
 */
package com.dallator.xml.core.model.dom.save;

import com.dallator.util.dom.DOMToolkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSSerializerFilter;
import org.w3c.dom.traversal.NodeFilter;

public final class DOMTreeSerializer extends DOMBaseSerializer {

	/**
	 * Values for docTypeMode: MODE_CREATE writes a doctype for a Document that has none, MODE_HIDE
	 * suppresses an existing DocumentType node, and every other value prints an existing one.
	 */
	public static final int MODE_UNDEFINED = 0;
	public static final int MODE_CREATE = 1;
	public static final int MODE_USE = 2;
	public static final int MODE_HIDE = 3;

	/**
	 * Doctype value sources, tried in the order CONTEXT (root element name, used for the name
	 * only), NODE, CONSTANT; each step that yields nothing falls to the next.
	 */
	public static final int SOURCE_UNDEFINED = 0;
	public static final int SOURCE_CONTEXT = 1;
	public static final int SOURCE_NODE = 2;
	public static final int SOURCE_CONSTANT = 3;

	private boolean xmlDeclarationEnabled = true;
	private boolean encodingEnabled = true;
	private LSSerializerFilter lsSerializerFilter;

	private int docTypeMode = MODE_USE;
	private int docTypeNameSource = SOURCE_CONTEXT;
	private String docTypeName;
	private int docTypePublicIdSource = SOURCE_NODE;
	private String docTypePublicId;
	private int docTypeSystemIdSource = SOURCE_NODE;
	private String docTypeSystemId;
	private boolean docTypeStandalone;

	/**
	 * AdjustablePosition objects, each emitted beside the node that is identical to its related
	 * container.
	 */
	private List updateList;

	/**
	 * Formatting records indexed by depth, preallocated and reused; pushNodeState grows the array
	 * by ten when full.
	 */
	private NodeState[] nodeStates = new NodeState[10];
	private int depth;

	private Printer printer;

	public DOMTreeSerializer() {
		super();

		for (int i = 0; i < nodeStates.length; i++) {
			nodeStates[i] = new NodeState();
		}
	}

	/**
	 * Sets whether or not an XML declaration shall be generated. This is only valid for XML 1.0; for XML 1.1 the XML
	 * declaration is always printed. The default is true.
	 */
	public void setXMLDeclarationEnabled(boolean value) {
		xmlDeclarationEnabled = value;
	}

	/**
	 * Returns whether or not an XML declaration shall be generated.
	 */
	public boolean getXMLDeclarationEnabled() {
		return xmlDeclarationEnabled;
	}

	public boolean determineXMLDeclarationEnabled() {
		switch (getXMLVersion()) {
		case 1:
			return xmlDeclarationEnabled;
		case 2:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Sets whether the XML declaration (if generated) specifies an encoding. When set to true, the configured encoding
	 * is specified. When set to false, the XML declaration is generated without an encoding specification. The default
	 * is true.
	 */
	public void setEncodingEnabled(boolean value) {
		encodingEnabled = value;
	}

	/**
	 * Returns whether the XML declaration (if generated) specifies an encoding.
	 */
	public boolean getEncodingEnabled() {
		return encodingEnabled;
	}

	public String determineEncoding() {
		if (encodingEnabled) {
			return getEncoding();
		} else {
			return null;
		}
	}

	/**
	 * Sets an LSSerializerFilter. All nodes will be filtered through this filter before being generated.
	 */
	public void setLSSerializerFilter(LSSerializerFilter value) {
		lsSerializerFilter = value;
	}

	/**
	 * Returns the LSSerializerFilter. If no LSSerializerFilter has been set, null is returned.
	 */
	public LSSerializerFilter getLSSerializerFilter() {
		return lsSerializerFilter;
	}

	/**
	 * This method is called by the serializer framework to filter a node using the current LSSerializerFilter. If no
	 * LSSerializerFilter is set for the serializer, or the current node is not part of the result set of
	 * LSSerializerFilter.whatToShow, this method also returns LSSerializerFilter.FILTER_ACCEPT.
	 */
	public short filterByLSSerializerFilter(Node node) {
		// The filter is asked only when its whatToShow mask shares a bit with the node's type
		// flag. Any answer other than REJECT or SKIP, FILTER_INTERRUPT included, counts as ACCEPT.
		if (lsSerializerFilter != null
				&& (lsSerializerFilter.getWhatToShow() & getWhatToShowFlag(node)) != 0) {
			switch (lsSerializerFilter.acceptNode(node)) {
			case LSSerializerFilter.FILTER_REJECT:
				return LSSerializerFilter.FILTER_REJECT;
			case LSSerializerFilter.FILTER_SKIP:
				return LSSerializerFilter.FILTER_SKIP;
			}
		}
		return LSSerializerFilter.FILTER_ACCEPT;
	}

	/**
	 * An unlisted type returns -1, which has every bit set, so any non-zero whatToShow mask shows
	 * that node.
	 */
	private int getWhatToShowFlag(Node node) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			return NodeFilter.SHOW_ELEMENT;
		case Node.ATTRIBUTE_NODE:
			return NodeFilter.SHOW_ATTRIBUTE;
		case Node.TEXT_NODE:
			return NodeFilter.SHOW_TEXT;
		case Node.CDATA_SECTION_NODE:
			return NodeFilter.SHOW_CDATA_SECTION;
		case Node.ENTITY_REFERENCE_NODE:
			return NodeFilter.SHOW_ENTITY_REFERENCE;
		case Node.ENTITY_NODE:
			return NodeFilter.SHOW_ENTITY;
		case Node.PROCESSING_INSTRUCTION_NODE:
			return NodeFilter.SHOW_PROCESSING_INSTRUCTION;
		case Node.COMMENT_NODE:
			return NodeFilter.SHOW_COMMENT;
		case Node.DOCUMENT_NODE:
			return NodeFilter.SHOW_DOCUMENT;
		case Node.DOCUMENT_TYPE_NODE:
			return NodeFilter.SHOW_DOCUMENT_TYPE;
		case Node.DOCUMENT_FRAGMENT_NODE:
			return NodeFilter.SHOW_DOCUMENT_FRAGMENT;
		case Node.NOTATION_NODE:
			return NodeFilter.SHOW_NOTATION;
		}
		return -1;
	}

	public void setDocTypeMode(int value) {
		docTypeMode = value;
	}

	public int getDocTypeMode() {
		return docTypeMode;
	}

	public void setDocTypeNameSource(int value) {
		docTypeNameSource = value;
	}

	public int getDocTypeNameSource() {
		return docTypeNameSource;
	}

	public void setDocTypeName(String value) {
		docTypeName = value;
	}

	public String getDocTypeName() {
		return docTypeName;
	}

	public void setDocTypePublicIdSource(int value) {
		docTypePublicIdSource = value;
	}

	public int getDocTypePublicIdSource() {
		return docTypePublicIdSource;
	}

	public void setDocTypePublicId(String value) {
		docTypePublicId = value;
	}

	public String getDocTypePublicId() {
		return docTypePublicId;
	}

	public void setDocTypeSystemIdSource(int value) {
		docTypeSystemIdSource = value;
	}

	public int getDocTypeSystemIdSource() {
		return docTypeSystemIdSource;
	}

	public void setDocTypeSystemId(String value) {
		docTypeSystemId = value;
	}

	public String getDocTypeSystemId() {
		return docTypeSystemId;
	}

	public void setDocTypeStandalone(boolean value) {
		docTypeStandalone = value;
	}

	public boolean getDocTypeStandalone() {
		return docTypeStandalone;
	}

	/**
	 * Only the configured constant ids are checked, not ids read from a DocumentType node.
	 */
	public boolean determineDocTypeStandalone() {
		return docTypeStandalone && docTypePublicId == null
				&& docTypeSystemId == null;
	}

	/**
	 * Internal method. Stores the list parameter for using it during the serialization process.
	 */
	public void setUpdateList(List value) {
		updateList = value;
	}

	/**
	 * Internal method. Returns the stored update list.
	 */
	public List getUpdateList() {
		return updateList;
	}

	/**
	 * Does nothing if either argument is null. The node's sibling index and its parent's positions
	 * let positions at that index print before the node. The finally block drops the Printer even
	 * on failure, and output stays buffered until the Printer's own flush.
	 */
	public void serialize(Node node, Printer printer) throws IOException {
		if (node != null && printer != null) {
			try {
				this.printer = printer;
				depth = -1;
				serializeNode(node, DOMToolkit.indexOf(node),
						collectUpdatePositions(node.getParentNode()));
			} finally {
				this.printer = null;
			}
		}
	}

	/**
	 * REJECT drops the node and its subtree. SKIP omits the node's markup and record but
	 * serializes its children, which then see the skipped node's parent record as theirs. Only an
	 * accepted node pushes a record, and it pops it afterwards.
	 */
	private void serializeNode(Node node, int pos, List updatePosList)
			throws IOException {
		switch (filterByLSSerializerFilter(node)) {
		case LSSerializerFilter.FILTER_ACCEPT:
			pushNodeState(node);

			// Decided after the push because it compares the new record with the parent's last
			// child type.
			if (isLineBreakNeeded(node)) {
				printer.lineSeparator();
			}

			printBoundaryPoints(updatePosList, true, pos, printer);

			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				NodeState currentNodeState = currentNodeState();
				boolean currentNodeBlockLevel = currentNodeState.isBlockLevel();
				boolean elementIsEmpty = isEmptyElement(node);
				// Only block-level elements with content indent. The indent token follows the tag
				// name, so wrapped attributes are indented as well as children.
				boolean hasIndent = currentNodeBlockLevel && !elementIsEmpty;
				serializeTagStart(node.getNodeName(), Locale.ENGLISH,
						printer);
				if (hasIndent) {
					printer.indent();
				}
				serializeAttributes(node);
				if (!elementIsEmpty) {
					serializeEndOfOpenTag(printer);
					serializeChildren(node);
					if (hasIndent) {
						printer.unindent();
					}
					// Children were already folded into currentNodeState by popNodeState. A block
					// element whose last child was block-level gets its end tag on a new line. One
					// holding only text is INLINE_ONLY with an inline last child, so its end tag
					// follows the text directly.
					if (printer.getIndenting()
							&& !currentNodeState.isPreserveSpace()) {
						if (currentNodeState.isBlockLevel()
								&& currentNodeState.isContentTypeMixed()
								|| currentNodeState
										.lastChildDisplayTypeWasBlockLevel()) {
							printer.lineSeparator();
						}
					}
					serializeEndTag(node.getNodeName(), Locale.ENGLISH,
							printer);
				} else {
					serializeEndOfEmptyTag(printer);
				}
				break;
			case Node.TEXT_NODE:
				serializeText(node.getNodeValue(), parentPreservesSpace(),
						printer, collectUpdatePositions(node));
				break;
			case Node.CDATA_SECTION_NODE:
				serializeCDATASection(node.getNodeValue(), printer,
						collectUpdatePositions(node));
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				serializePI(node.getNodeName(), node.getNodeValue(), printer,
						collectUpdatePositions(node));
				break;
			case Node.COMMENT_NODE:
				serializeComment(node.getNodeValue(), printer,
						collectUpdatePositions(node));
				break;
			case Node.DOCUMENT_NODE:
				boolean xmlDeclarationEnabled = determineXMLDeclarationEnabled();
				if (xmlDeclarationEnabled) {
					serializeXMLDeclaration(getVersionString(),
							determineEncoding(), determineDocTypeStandalone(),
							printer);
					// 204 is not one of NodeState's three non-block values, so the first non-text
					// child after the declaration starts a new line.
					currentNodeState().setLastChildDisplayType((short) 204);
					currentNodeState()
							.setContentType(NodeState.CONTENT_TYPE_MIXED);
				}
				// Runs only when the document has no doctype. Passing null makes the NODE source
				// fall through to the constants, and the explicit break is needed because this
				// output bypasses isLineBreakNeeded.
				if (docTypeMode == MODE_CREATE
						&& ((Document) node).getDoctype() == null) {
					if (xmlDeclarationEnabled && printer.getIndenting()) {
						printer.lineSeparator();
					}
					serializeDocumentType(determineDocTypeName(null),
							Locale.ENGLISH, determineDocTypePublicId(null),
							determineDocTypeSystemId(null), null, printer);
				}
				serializeChildren(node);
				break;
			case Node.DOCUMENT_TYPE_NODE:
				// All positions inside the doctype print unconditionally, even when MODE_HIDE
				// suppresses its text.
				printBoundaryPoints(collectUpdatePositions(node), false, 0,
						printer);
				if (docTypeMode != MODE_HIDE) {
					DocumentType docType = (DocumentType) node;
					serializeDocumentType(determineDocTypeName(docType),
							Locale.ENGLISH, determineDocTypePublicId(docType),
							determineDocTypeSystemId(docType),
							docType.getInternalSubset(), printer);
				}
				break;
			case Node.DOCUMENT_FRAGMENT_NODE:
				serializeChildren(node);
				break;
			}
			popNodeState();
			break;
		case LSSerializerFilter.FILTER_REJECT:
			// Do nothing
			break;
		case LSSerializerFilter.FILTER_SKIP:
			serializeChildren(node);
			break;
		}
	}

	/**
	 * Children are numbered from 0, filtered ones included. Positions whose offset equals the
	 * child count print after the last child: with three children, offset 3 marks the container's
	 * end.
	 */
	private void serializeChildren(Node parent) throws IOException {
		List updatePosList = collectUpdatePositions(parent);
		int i = 0;
		for (Node child = parent.getFirstChild(); child != null; child = child
				.getNextSibling(), i++) {
			serializeNode(child, i, updatePosList);
		}
		printBoundaryPoints(updatePosList, true, i, printer);
	}

	/**
	 * Cases fall through, so a null from the root element name hands over to the doctype's name
	 * and then to the constant. UNDEFINED and unknown values give null.
	 */
	private String determineDocTypeName(DocumentType node) {
		switch (docTypeNameSource) {
		case SOURCE_CONTEXT:
			Element rootElement = DOMToolkit.getDocumentElement(node);
			if (rootElement != null) {
				String rootNodeName = rootElement.getNodeName();
				if (rootNodeName != null) {
					return rootNodeName;
				}
			}
		case SOURCE_NODE:
			if (node != null) {
				return node.getName();
			}
		case SOURCE_CONSTANT:
			return docTypeName;
		case SOURCE_UNDEFINED:
		default:
			return null;
		}
	}

	/**
	 * With the default NODE source, a created doctype (null node) takes the constant. CONTEXT is
	 * no case here and yields null.
	 */
	private String determineDocTypePublicId(DocumentType node) {
		switch (docTypePublicIdSource) {
		case SOURCE_NODE:
			if (node != null) {
				return node.getPublicId();
			}
		case SOURCE_CONSTANT:
			return docTypePublicId;
		case SOURCE_UNDEFINED:
		default:
			return null;
		}
	}

	private String determineDocTypeSystemId(DocumentType node) {
		switch (docTypeSystemIdSource) {
		case SOURCE_NODE:
			if (node != null) {
				return node.getSystemId();
			}
		case SOURCE_CONSTANT:
			return docTypeSystemId;
		case SOURCE_UNDEFINED:
		default:
			return null;
		}
	}

	/**
	 * Only attributes whose getSpecified is true and that the filter accepts are written, each
	 * after a space token. A SKIP drops an attribute just like REJECT.
	 */
	private void serializeAttributes(Node node) throws IOException {
		if (node.hasAttributes()) {
			NamedNodeMap attributes = node.getAttributes();
			int count = attributes.getLength();
			for (int i = 0; i < count; i++) {
				Attr attr = (Attr) attributes.item(i);
				if (attr.getSpecified()
						&& filterByLSSerializerFilter(attr) == LSSerializerFilter.FILTER_ACCEPT) {
					printer.space();
					serializeAttribute(attr.getName(), attr.getValue(), printer);
				}
			}
		}
	}

	/**
	 * Identity comparison over the whole list. Returns null rather than an empty list when nothing
	 * matches, which printBoundaryPoints accepts.
	 */
	private List collectUpdatePositions(Node relatedContainer) {
		List result = null;
		List updateList = getUpdateList();
		if (updateList != null) {
			int count = updateList.size();
			for (int i = 0; i < count; i++) {
				AdjustablePosition updatePos = (AdjustablePosition) updateList
						.get(i);
				if (updatePos.getRelatedContainer() == relatedContainer) {
					if (result == null) {
						result = new ArrayList();
					}
					result.add(updatePos);
				}
			}
		}
		return result;
	}

	private void printBoundaryPoints(List updatePosList, boolean checkOffset,
			int offset, Printer printer) throws IOException {
		if (updatePosList != null) {
			int count2 = updatePosList.size();
			for (int j = 0; j < count2; j++) {
				AdjustablePosition updatePos = (AdjustablePosition) updatePosList
						.get(j);
				if (checkOffset && updatePos.getRelatedOffset() != offset) {
					continue;
				}
				printer.boundaryPoint(updatePos);
			}
		}
	}

	/**
	 * No break when not indenting, for the root, inside preserved space, or before text. Otherwise
	 * a node breaks when it is block-level or follows a block-level sibling. A fresh record's last
	 * child type is 203, which is not block-level, so a first inline child stays beside the open
	 * tag.
	 */
	private boolean isLineBreakNeeded(Node node) {
		if (printer.getIndenting()) {
			NodeState parentNodeState = parentNodeState();
			if (parentNodeState != null
					&& !parentNodeState.isPreserveSpace()) {
				NodeState currentNodeState = currentNodeState();
				switch (node.getNodeType()) {
				case Node.TEXT_NODE:
					return false;
				default:
					boolean currentIsBlockLevel = currentNodeState
							.isBlockLevel();
					boolean parentLastChildIsBlockLevel = parentNodeState
							.lastChildDisplayTypeWasBlockLevel();
					return currentIsBlockLevel != parentLastChildIsBlockLevel
							|| currentIsBlockLevel;
				}
			}
		}
		return false;
	}

	/**
	 * With children, an element is empty only if its end tag is forbidden; without them, it is
	 * empty unless its end tag is required.
	 */
	private boolean isEmptyElement(Node node) {
		return node.hasChildNodes() ? isEndTagForbidden(DOMToolkit
				.getLocalName(node)) : !isEndTagRequired(DOMToolkit
				.getLocalName(node));
	}

	private NodeState currentNodeState() {
		return depth >= 0 ? nodeStates[depth] : null;
	}

	private NodeState parentNodeState() {
		return depth > 0 ? nodeStates[depth - 1] : null;
	}

	/**
	 * A reused record is fully reset here, so it is valid only until popped and a later sibling
	 * overwrites it.
	 */
	private void pushNodeState(Node node) {
		if (depth + 1 == nodeStates.length) {
			NodeState[] newNodeStates = new NodeState[nodeStates.length + 10];
			int i;
			for (i = 0; i < nodeStates.length; i++) {
				newNodeStates[i] = nodeStates[i];
			}
			for (; i < newNodeStates.length; i++) {
				newNodeStates[i] = new NodeState();
			}
			nodeStates = newNodeStates;
		}
		NodeState nodeState = nodeStates[++depth];
		nodeState.setDisplayType(determineDisplayType(node));
		nodeState.setLastChildDisplayType((short) 203);
		// Preservation is inherited, or switched on by xml:space preserve or a getWhitespaceValue
		// of 358; descendants never switch it off.
		nodeState.setPreserveSpace(parentPreservesSpace()
				|| hasPreserveSpaceAttribute(node));
		nodeState.setContentType(NodeState.CONTENT_TYPE_EMPTY);
	}

	/**
	 * A block-level child raises the parent to MIXED and an inline one to INLINE_ONLY, never
	 * lowering it, and the child's display type becomes the parent's last child type.
	 */
	private void popNodeState() {
		NodeState parentNodeState = parentNodeState();
		if (parentNodeState != null) {
			NodeState currentNodeState = currentNodeState();
			int contentType = currentNodeState.isBlockLevel() ? NodeState.CONTENT_TYPE_MIXED
					: NodeState.CONTENT_TYPE_INLINE_ONLY;
			if (contentType > parentNodeState.getContentType()) {
				parentNodeState.setContentType(contentType);
			}
			parentNodeState.setLastChildDisplayType(currentNodeState
					.getDisplayType());
		}
		depth--;
	}

	private boolean parentPreservesSpace() {
		return depth > 0 ? nodeStates[depth - 1].isPreserveSpace() : false;
	}

	private boolean hasPreserveSpaceAttribute(Node node) {
		if (node.hasAttributes()) {
			Node attrNode = node.getAttributes().getNamedItem("xml:space");
			if (attrNode != null
					&& attrNode.getNodeValue().equals("preserve")) {
				return true;
			}
		}
		if (getWhitespaceValue(node) == 358) {
			return true;
		}
		return false;
	}

	/**
	 * Depth was already raised, so parentNodeState is the real parent. A PI is block-level when it
	 * is the first child of a block-level parent or follows a block-level sibling; text, comments
	 * and all other nodes get 203.
	 */
	private short determineDisplayType(Node node) {
		switch (node.getNodeType()) {
		case Node.DOCUMENT_TYPE_NODE:
			return 204;
		case Node.ELEMENT_NODE:
			return getDisplayValue(node);
		case Node.PROCESSING_INSTRUCTION_NODE:
			NodeState parentNodeState = parentNodeState();
			if (parentNodeState != null) {
				if (parentNodeState.isContentTypeEmpty()) {
					if (parentNodeState.isBlockLevel()) {
						return 204;
					}
				} else if (parentNodeState.lastChildDisplayTypeWasBlockLevel()) {
					return 204;
				}
			}
		}
		return 203;
	}

}
