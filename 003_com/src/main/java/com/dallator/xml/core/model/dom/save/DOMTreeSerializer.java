/*
 * Writes a DOM subtree as markup through a Printer by recursive descent: serialize sets up the
 * printer and a state stack, serializeNode dispatches on node type after consulting an optional
 * LSSerializerFilter, and serializeChildren walks the siblings. A stack of reusable NodeState
 * objects is pushed and popped around each node and records display type, preserve-space and
 * content type, so line separators and indentation depend on the parent and the previous sibling.
 * Adjustable positions from the update list are passed to the printer as boundary points at the
 * child offsets they name. Doctype output can be created, kept or hidden, with its name and
 * identifiers taken from the document element, the doctype node or configured values.
 */
package com.dallator.xml.core.model.dom.save;

import com.dallator.util.StringUtils;
import com.dallator.util.dom.NodeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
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

/**
 * Serializes DOM nodes to a {@link Printer}.
 */
public final class DOMTreeSerializer extends DOMBaseSerializer {

	/**
	 * Modes for docTypeMode: CREATE writes a doctype from the configured sources when the document
	 * has none, HIDE drops doctype nodes, and any mode other than HIDE writes existing doctype
	 * nodes.
	 */
	public static final int DOC_TYPE_MODE_UNDEFINED = 0;

	public static final int DOC_TYPE_MODE_CREATE = 1;

	public static final int DOC_TYPE_MODE_USE = 2;

	public static final int DOC_TYPE_MODE_HIDE = 3;

	/**
	 * Sources for the doctype name and ids: CONTEXT uses the document element's name (ids have no
	 * CONTEXT case and resolve to null), NODE uses the doctype node, CONSTANT uses the configured
	 * field; CONTEXT and NODE fall through to the next source when their lookup yields nothing.
	 */
	public static final int DOC_TYPE_SOURCE_UNDEFINED = 0;

	public static final int DOC_TYPE_SOURCE_CONTEXT = 1;

	public static final int DOC_TYPE_SOURCE_NODE = 2;

	public static final int DOC_TYPE_SOURCE_CONSTANT = 3;

	/**
	 * Lower-case names of HTML elements written with no end tag; matched against the lowercased
	 * node name, and only for nodes NodeUtils reports as HTML elements.
	 */
	private static final HashSet<String> VOID_ELEMENTS = new HashSet<String>();

	private boolean xmlDeclarationEnabled = true;

	private boolean encodingEnabled = true;

	private boolean targetHtml5 = false;

	private LSSerializerFilter lsSerializerFilter;

	private int docTypeMode = DOC_TYPE_MODE_USE;

	private int docTypeNameSource = DOC_TYPE_SOURCE_CONTEXT;

	private String docTypeName;

	private int docTypePublicIdSource = DOC_TYPE_SOURCE_NODE;

	private String docTypePublicId;

	private int docTypeSystemIdSource = DOC_TYPE_SOURCE_NODE;

	private String docTypeSystemId;

	private boolean docTypeStandalone;

	/**
	 * Raw list of AdjustablePosition objects; each is reported to the printer when its related
	 * container and related offset are reached during output.
	 */
	private List updateList;

	private boolean selfClosingTagsDisabled = false;

	/**
	 * Stack of reusable NodeState objects indexed by stateDepth; it starts with 10 slots, grows by
	 * 10, and entries are overwritten on each push instead of being reallocated.
	 */
	private NodeState[] nodeStates = new NodeState[10];

	/**
	 * Index of the top state; -1 means the stack is empty.
	 */
	private int stateDepth;

	/**
	 * Only set for the duration of serialize and cleared in its finally block.
	 */
	private Printer printer;

	static {
		VOID_ELEMENTS.add("area");
		VOID_ELEMENTS.add("base");
		VOID_ELEMENTS.add("basefont");
		VOID_ELEMENTS.add("br");
		VOID_ELEMENTS.add("col");
		VOID_ELEMENTS.add("embed");
		VOID_ELEMENTS.add("frame");
		VOID_ELEMENTS.add("hr");
		VOID_ELEMENTS.add("img");
		VOID_ELEMENTS.add("input");
		VOID_ELEMENTS.add("isindex");
		VOID_ELEMENTS.add("link");
		VOID_ELEMENTS.add("meta");
		VOID_ELEMENTS.add("param");
		VOID_ELEMENTS.add("source");
		VOID_ELEMENTS.add("track");
		VOID_ELEMENTS.add("wbr");
	}

	/**
	 * Every slot must hold an object because pushState reuses existing slots and only allocates
	 * for slots added when the array grows.
	 */
	public DOMTreeSerializer() {
		for (int i = 0; i < nodeStates.length; i++) {
			nodeStates[i] = new NodeState();
		}
	}

	public void setXMLDeclarationEnabled(boolean xmlDeclarationEnabled) {
		this.xmlDeclarationEnabled = xmlDeclarationEnabled;
	}

	public boolean getXMLDeclarationEnabled() {
		return xmlDeclarationEnabled;
	}

	/**
	 * getXMLVersion 1 honours the configured flag, 2 always writes the declaration, and any other
	 * value suppresses it.
	 */
	public boolean determineXMLDeclarationEnabled() {
		switch (getXMLVersion()) {
			case 1:
				return xmlDeclarationEnabled;
			case 2:
				return true;
		}
		return false;
	}

	public void setEncodingEnabled(boolean encodingEnabled) {
		this.encodingEnabled = encodingEnabled;
	}

	public boolean getEncodingEnabled() {
		return encodingEnabled;
	}

	/**
	 * Returns null when encoding output is disabled, otherwise the inherited getEncoding value.
	 */
	public String determineEncoding() {
		if (encodingEnabled) {
			return getEncoding();
		} else {
			return null;
		}
	}

	public boolean isTargetHtml5() {
		return targetHtml5;
	}

	public void setTargetHtml5(boolean targetHtml5) {
		this.targetHtml5 = targetHtml5;
	}

	public void setLSSerializerFilter(LSSerializerFilter lsSerializerFilter) {
		this.lsSerializerFilter = lsSerializerFilter;
	}

	public LSSerializerFilter getLSSerializerFilter() {
		return lsSerializerFilter;
	}

	/**
	 * The filter is consulted only when its whatToShow mask includes the node's type; with no
	 * filter, a non-matching mask or an unexpected acceptNode result, the node is accepted.
	 */
	public short filterByLSSerializerFilter(Node node) {
		if (lsSerializerFilter != null && (lsSerializerFilter.getWhatToShow() & getNodeFilterMask(node)) != 0) {
			switch (lsSerializerFilter.acceptNode(node)) {
				case LSSerializerFilter.FILTER_ACCEPT:
					return LSSerializerFilter.FILTER_ACCEPT;
				case LSSerializerFilter.FILTER_SKIP:
					return LSSerializerFilter.FILTER_SKIP;
				case LSSerializerFilter.FILTER_REJECT:
					return LSSerializerFilter.FILTER_REJECT;
			}
		}
		return LSSerializerFilter.FILTER_ACCEPT;
	}

	/**
	 * For node types not listed, -1 has every bit set, so any nonzero whatToShow mask lets the
	 * filter see the node.
	 */
	private int getNodeFilterMask(Node node) {
		switch (node.getNodeType()) {
			case Node.ATTRIBUTE_NODE:
				return NodeFilter.SHOW_ATTRIBUTE;
			case Node.CDATA_SECTION_NODE:
				return NodeFilter.SHOW_CDATA_SECTION;
			case Node.COMMENT_NODE:
				return NodeFilter.SHOW_COMMENT;
			case Node.DOCUMENT_FRAGMENT_NODE:
				return NodeFilter.SHOW_DOCUMENT_FRAGMENT;
			case Node.DOCUMENT_NODE:
				return NodeFilter.SHOW_DOCUMENT;
			case Node.DOCUMENT_TYPE_NODE:
				return NodeFilter.SHOW_DOCUMENT_TYPE;
			case Node.ELEMENT_NODE:
				return NodeFilter.SHOW_ELEMENT;
			case Node.ENTITY_NODE:
				return NodeFilter.SHOW_ENTITY;
			case Node.ENTITY_REFERENCE_NODE:
				return NodeFilter.SHOW_ENTITY_REFERENCE;
			case Node.NOTATION_NODE:
				return NodeFilter.SHOW_NOTATION;
			case Node.PROCESSING_INSTRUCTION_NODE:
				return NodeFilter.SHOW_PROCESSING_INSTRUCTION;
			case Node.TEXT_NODE:
				return NodeFilter.SHOW_TEXT;
		}
		return -1;
	}

	public void setDocTypeMode(int docTypeMode) {
		this.docTypeMode = docTypeMode;
	}

	public int getDocTypeMode() {
		return docTypeMode;
	}

	public void setDocTypeNameSource(int docTypeNameSource) {
		this.docTypeNameSource = docTypeNameSource;
	}

	public int getDocTypeNameSource() {
		return docTypeNameSource;
	}

	public void setDocTypeName(String docTypeName) {
		this.docTypeName = docTypeName;
	}

	public String getDocTypeName() {
		return docTypeName;
	}

	public void setDocTypePublicIdSource(int docTypePublicIdSource) {
		this.docTypePublicIdSource = docTypePublicIdSource;
	}

	public int getDocTypePublicIdSource() {
		return docTypePublicIdSource;
	}

	public void setDocTypePublicId(String docTypePublicId) {
		this.docTypePublicId = docTypePublicId;
	}

	public String getDocTypePublicId() {
		return docTypePublicId;
	}

	public void setDocTypeSystemIdSource(int docTypeSystemIdSource) {
		this.docTypeSystemIdSource = docTypeSystemIdSource;
	}

	public int getDocTypeSystemIdSource() {
		return docTypeSystemIdSource;
	}

	public void setDocTypeSystemId(String docTypeSystemId) {
		this.docTypeSystemId = docTypeSystemId;
	}

	public String getDocTypeSystemId() {
		return docTypeSystemId;
	}

	public void setDocTypeStandalone(boolean docTypeStandalone) {
		this.docTypeStandalone = docTypeStandalone;
	}

	public boolean getDocTypeStandalone() {
		return docTypeStandalone;
	}

	/**
	 * Standalone is written only when requested and neither configured id field is set; ids read
	 * from a doctype node are not checked here.
	 */
	public boolean determineDocTypeStandalone() {
		return (docTypeStandalone && docTypePublicId == null && docTypeSystemId == null);
	}

	public void setSelfClosingTagsDisabled(boolean selfClosingTagsDisabled) {
		this.selfClosingTagsDisabled = selfClosingTagsDisabled;
	}

	public void setUpdateList(List updateList) {
		this.updateList = updateList;
	}

	public List getUpdateList() {
		return updateList;
	}

	/**
	 * A null node or printer writes nothing.
	 */
	public void serialize(Node node, Printer printer) throws IOException {
		if (node != null && printer != null) {
			try {
				this.printer = printer;
				// Resetting the depth makes the first pushState use slot 0, even after an earlier
				// call ended in an exception.
				stateDepth = -1;
				// The root is treated as child number getIndex(node) of its parent, so positions
				// on the parent at that offset are fired just before the root's output.
				serializeNode(node, NodeUtils.getIndex(node), getUpdatePositions(node.getParentNode()));
			} finally {
				this.printer = null;
			}
		}
	}

	/**
	 * Fires matching update positions at this node's offset, then writes the node by type; the
	 * state push for each node must precede indentBeforeNode and the child serialization, which
	 * read the parent state below the top.
	 */
	private void serializeNode(Node node, int offset, List updatePositions) throws IOException {
		switch (filterByLSSerializerFilter(node)) {
			case LSSerializerFilter.FILTER_ACCEPT:
				firePositionsAt(updatePositions, true, offset, printer);
				switch (node.getNodeType()) {
					case Node.ELEMENT_NODE:
						pushState(node);
						NodeState currentState = currentState();
						boolean blockLevel = currentState.isBlockLevel();
						boolean isHtmlElement = NodeUtils.isHtmlElement(node, true);
						boolean isVoidElement = (isHtmlElement && VOID_ELEMENTS.contains(node.getNodeName().toLowerCase()));
						// An empty element in the review namespace is closed as empty, except
						// inside a review commentbody ancestor, where only names in VOID_ELEMENTS
						// are closed that way.
						if (!isVoidElement && "http://www.dallator.com/review".equals(node.getNamespaceURI())
								&& node.getFirstChild() == null) {
							// Tolerance: Content of Review elements will be treated as HTML in some contexts.
							isVoidElement = true;
							Node commentBody = NodeUtils.findAncestorByLocalName(node, "commentbody", false);
							if (commentBody != null && "http://www.dallator.com/review".equals(commentBody.getNamespaceURI())) {
								isVoidElement = VOID_ELEMENTS.contains(node.getNodeName().toLowerCase());
							}
						}
						indentBeforeNode(node);
						serializeTagStart(node.getNodeName(), Locale.ENGLISH, printer);
						// For block-level elements the printer indentation is raised over the
						// attributes and children and lowered again before the end tag.
						if (blockLevel) {
							printer.indent();
						}
						serializeAttributes(node);
						if (!isVoidElement) {
							serializeEndOfOpenTag(printer);
							serializeChildren(node);
							if (blockLevel) {
								printer.unindent();
							}
							// With indenting on and no preserved space, the end tag goes on a new
							// line when a block element has mixed content or its last child was
							// block level.
							if (printer.getIndenting() && !currentState.isPreserveSpace()) {
								if ((currentState.isBlockLevel() && currentState.isContentTypeMixed())
										|| currentState.lastChildDisplayTypeWasBlockLevel()) {
									printer.lineSeparator();
								}
							}
							serializeEndTag(node.getNodeName(), Locale.ENGLISH, printer);
						} else {
							// Disabling self-closing tags only affects HTML elements, which then
							// end with a bare '>'; other void elements still use the empty-tag
							// form.
							if (selfClosingTagsDisabled && isHtmlElement) {
								printer.character('>');
							} else {
								serializeEndOfEmptyTag(printer);
							}
							if (blockLevel) {
								printer.unindent();
							}
						}
						popState();
						break;
					case Node.TEXT_NODE:
						// The text state is pushed first so isParentPreservingSpace reads the
						// enclosing element's state.
						pushState(node);
						serializeText(node.getNodeValue(), isParentPreservingSpace(), shouldSerializeText(node),
								printer, getUpdatePositions(node));
						popState();
						break;
					case Node.CDATA_SECTION_NODE:
						pushState(node);
						serializeCDATASection(node.getNodeValue(), printer, getUpdatePositions(node));
						popState();
						break;
					case Node.COMMENT_NODE:
						pushState(node);
						indentBeforeNode(node);
						serializeComment(node.getNodeValue(), printer, getUpdatePositions(node));
						popState();
						break;
					case Node.PROCESSING_INSTRUCTION_NODE:
						pushState(node);
						indentBeforeNode(node);
						serializePI(node.getNodeName(), node.getNodeValue(), printer, getUpdatePositions(node));
						popState();
						break;
					case Node.DOCUMENT_NODE: {
						pushState(node);
						boolean xmlDeclarationEnabled = determineXMLDeclarationEnabled();
						if (xmlDeclarationEnabled) {
							serializeXMLDeclaration(getVersionString(), determineEncoding(), determineDocTypeStandalone(), printer);
							// Display type 231 counts as block level in NodeState and content
							// becomes mixed, so the first child after the declaration gets a line
							// separator when indenting.
							currentState().setLastChildDisplayType((short) 231);
							currentState().setContentType(NodeState.CONTENT_TYPE_MIXED);
						}

						// A doctype is created only in CREATE mode and only if the document has
						// none; resolvers get null, so their NODE sources fall back to configured
						// values.
						if (docTypeMode == DOC_TYPE_MODE_CREATE && ((Document) node).getDoctype() == null) {
							if (xmlDeclarationEnabled  && printer.getIndenting()) {
								printer.lineSeparator();
							}
							serializeDocumentType(resolveDocTypeName(null), Locale.ENGLISH,
									resolveDocTypePublicId(null), resolveDocTypeSystemId(null), null, printer);
							currentState().setLastChildDisplayType((short) 231);
							currentState().setContentType(NodeState.CONTENT_TYPE_MIXED);
						}

						serializeChildren(node);
						popState();
						break;
					}
					case Node.DOCUMENT_TYPE_NODE:
						// All positions owned by the doctype are fired regardless of offset, and
						// before the HIDE check, so they are reported even when the doctype is not
						// written.
						firePositionsAt(getUpdatePositions(node), false, 0, printer);
						if (docTypeMode != DOC_TYPE_MODE_HIDE) {
							pushState(node);
							indentBeforeNode(node);
							DocumentType docType = (DocumentType) node;
							serializeDocumentType(resolveDocTypeName(docType), Locale.ENGLISH,
									resolveDocTypePublicId(docType), resolveDocTypeSystemId(docType),
									docType.getInternalSubset(), printer);

							popState();
						}
						break;
					case Node.DOCUMENT_FRAGMENT_NODE:
						pushState(node);
						serializeChildren(node);
						popState();
						break;
				}
				break;
			// A skipped node writes no markup of its own, but its children are written in its
			// place with the skipped node's state as their parent.
			case LSSerializerFilter.FILTER_SKIP:
				pushState(node);
				serializeChildren(node);
				popState();
				break;
			case LSSerializerFilter.FILTER_REJECT:
				// Nothing to do.
				break;
		}
	}

	/**
	 * Children are numbered from 0; with three children, positions at offsets 0, 1 and 2 fire
	 * before each child and those at offset 3 fire after the last.
	 */
	private void serializeChildren(Node node) throws IOException {
		List updatePositions = getUpdatePositions(node);
		int nr = 0;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling(), nr++) {
			serializeNode(child, nr, updatePositions);
		}
		firePositionsAt(updatePositions, true, nr, printer);
	}

	/**
	 * Under CONTEXT the document element name wins; with no element or name it falls through to
	 * the doctype node's name, and with no doctype node to the configured name.
	 */
	private String resolveDocTypeName(DocumentType docType) {
		switch (docTypeNameSource) {
			case DOC_TYPE_SOURCE_CONTEXT: {
				Element docElement = NodeUtils.getDocumentElement(docType);
				if (docElement != null) {
					String name = docElement.getNodeName();
					if (name != null) {
						return name;
					}
				}
			}
				// If it was not possible to determine the name from the document element,
				// the DocType node name is used.
			case DOC_TYPE_SOURCE_NODE:
				if (docType != null) {
					return docType.getName();
				}
			case DOC_TYPE_SOURCE_CONSTANT:
				return docTypeName;
		}
		return null;
	}

	/**
	 * NODE falls through to the configured public id when there is no doctype node; any other
	 * source returns null.
	 */
	private String resolveDocTypePublicId(DocumentType docType) {
		switch (docTypePublicIdSource) {
			case DOC_TYPE_SOURCE_NODE:
				if (docType != null) {
					return docType.getPublicId();
				}
			case DOC_TYPE_SOURCE_CONSTANT:
				return docTypePublicId;
		}
		return null;
	}

	/**
	 * Same resolution as the public id, applied to the system id.
	 */
	private String resolveDocTypeSystemId(DocumentType docType) {
		switch (docTypeSystemIdSource) {
			case DOC_TYPE_SOURCE_NODE:
				if (docType != null) {
					return docType.getSystemId();
				}
			case DOC_TYPE_SOURCE_CONSTANT:
				return docTypeSystemId;
		}
		return null;
	}

	/**
	 * Only attributes present in the source (getSpecified) and accepted by the filter are written;
	 * SKIP and REJECT both drop an attribute, and each written one is preceded by a space.
	 */
	private void serializeAttributes(Node node) throws IOException {
		if (node.hasAttributes()) {
			NamedNodeMap namedNodeMap = node.getAttributes();
			int length = namedNodeMap.getLength();
			for (int i = 0; i < length; i++) {
				Attr attr = (Attr) namedNodeMap.item(i);
				if (attr.getSpecified() && filterByLSSerializerFilter(attr) == LSSerializerFilter.FILTER_ACCEPT) {
					// Note: Attributes that are not accepted are left out.
					printer.space();
					serializeAttribute(attr.getName(), attr.getValue(), printer);
				}
			}
		}
	}

	/**
	 * Collects the positions whose related container is exactly this node, by identity, in
	 * update-list order; returns null rather than an empty list when none match.
	 */
	private List getUpdatePositions(Node owner) {
		List positions = null;
		List updateList = getUpdateList();
		if (updateList != null) {
			for (int i = 0, size = updateList.size(); i < size; i++) {
				AdjustablePosition position = (AdjustablePosition) updateList.get(i);
				if (position.getRelatedContainer() == owner) {
					if (positions == null) {
						positions = new ArrayList();
					}
					positions.add(position);
				}
			}
		}
		return positions;
	}

	/**
	 * With exactMatch every position is fired regardless of offset; otherwise only those whose
	 * related offset equals offset. A null list fires nothing.
	 */
	private void firePositionsAt(List positions, boolean exactMatch, int offset, Printer printer) throws IOException {
		if (positions != null) {
			for (int i = 0, size = positions.size(); i < size; i++) {
				AdjustablePosition position = (AdjustablePosition) positions.get(i);
				if (!exactMatch || position.getRelatedOffset() == offset) {
					printer.boundaryPoint(position);
				}
			}
		}
	}

	private void indentBeforeNode(Node node) throws IOException {
		// Note: This method is called after the node itself has been put on stack. Therefore the parent state is the one below it.
		if (needsLineSeparator(node)) {
			printer.lineSeparator();
		}
	}

	/**
	 * Requires indenting and a parent state; never breaks inside preserved space, before the first
	 * child of an empty document or fragment, or before text. Otherwise it breaks after a
	 * block-level sibling or before a block-level node.
	 */
	private boolean needsLineSeparator(Node node) {
		if (printer.getIndenting()) {
			NodeState parentState = parentState();
			if (parentState == null) {
				return false;
			}
			if (parentState.isPreserveSpace() || (parentState.isContainerNode() && parentState.isContentTypeEmpty())) {
				return false;
			}
			NodeState currentState = currentState();
			if (node.getNodeType() == Node.TEXT_NODE) {
				return false;
			}

			if (parentState.lastChildDisplayTypeWasBlockLevel()) {
				return true;
			} else {
				if (!currentState.isBlockLevel()) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	private NodeState currentState() {
		if (stateDepth >= 0) {
			return nodeStates[stateDepth];
		} else {
			return null;
		}
	}

	/**
	 * Returns null at depth 0 or below, so the root node has no parent state.
	 */
	private NodeState parentState() {
		if (stateDepth > 0) {
			return nodeStates[stateDepth - 1];
		} else {
			return null;
		}
	}

	/**
	 * Growth happens when the next index would equal the length: with 10 slots and depth 9, the
	 * array becomes 20 slots before depth moves to 10.
	 */
	private void pushState(Node node) {
		// Check if the nodeStates array will be large enough to put the new state on it.
		if (stateDepth + 1 == nodeStates.length) {
			// The array is not large enough, create a new one and copy the old states to it.
			NodeState[] newStates = new NodeState[nodeStates.length + 10];
			for (int i = 0; i < nodeStates.length; i++) {
				newStates[i] = nodeStates[i];
			}
			for (int i = nodeStates.length; i < newStates.length; i++) {
				// Insert new NodeState objects for every additional slot that has been created.
				newStates[i] = new NodeState();
			}
			nodeStates = newStates;
		}

		// Increment the stateDepth index and get the new NodeState object from the array. Then set/update its values to reflect
		// the state of the passed Node object.
		NodeState state = nodeStates[++stateDepth];
		state.setNode(node);
		state.setDisplayType(getDisplayTypeOf(node));
		state.setLastChildDisplayType((short) 230);
		// Set the preserveSpace flag of the new state to true if the flag of the parent node state is true or if the node
		// itself preserves space.
		state.setPreserveSpace(isParentPreservingSpace() || hasPreserveSpaceAttr(node));
		state.setContentType(NodeState.CONTENT_TYPE_EMPTY);
	}

	/**
	 * Content type only rises on the parent: a block-level child makes it mixed (2), an inline
	 * child makes it inline only (1) unless it is already mixed. The child's display type becomes
	 * the parent's last-child type.
	 */
	private void popState() {
		NodeState parent = parentState();
		if (parent != null) {
			NodeState current = currentState();
			int contentType = current.isBlockLevel() ? NodeState.CONTENT_TYPE_MIXED : NodeState.CONTENT_TYPE_INLINE_ONLY;
			if (contentType > parent.getContentType()) {
				// If the content type of the current node state is block level and the parent is inline only, the parent will be set to mixed.
				parent.setContentType(contentType);
			}
			parent.setLastChildDisplayType(current.getDisplayType());
		}
		stateDepth--;
	}

	/**
	 * Called while the current node's state is on top, so this reads the state of the node's
	 * parent.
	 */
	private boolean isParentPreservingSpace() {
		if (stateDepth > 0) {
			return nodeStates[stateDepth - 1].isPreserveSpace();
		} else {
			return false;
		}
	}

	/**
	 * Space is preserved for an xml:space attribute whose value is exactly "preserve", or when
	 * getWhitespaceValue returns 401.
	 */
	private boolean hasPreserveSpaceAttr(Node node) {
		if (node.hasAttributes()) {
			Node attr = node.getAttributes().getNamedItem("xml:space");
			if (attr != null && attr.getNodeValue().equals("preserve")) {
				return true;
			}
		}
		if (getWhitespaceValue(node) == 401) {
			return true;
		}
		return false;
	}

	/**
	 * Runs after the depth is incremented, so parentState is the node's real parent. A processing
	 * instruction is block level (231) as the first child of a block parent or after a block-level
	 * sibling; doctypes are always 231.
	 */
	private short getDisplayTypeOf(Node node) {
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE: {
				return getDisplayValue(node);
			}
			case Node.PROCESSING_INSTRUCTION_NODE: {
				NodeState parentState = parentState();
				if (parentState != null) {
					if (parentState.isContentTypeEmpty()) {
						if (parentState.isBlockLevel()) {
							return 231;
						}
					} else if (parentState.lastChildDisplayTypeWasBlockLevel()) {
						return 231;
					}
				}
				break;
			}
			case Node.DOCUMENT_TYPE_NODE: {
				return 231;
			}
		}
		return 230;
	}

	/**
	 * For HTML5 output, text directly inside script, xmp, iframe, noembed, noframes, plaintext or
	 * style (any letter case) yields false, which serializeText receives as its third argument.
	 */
	private boolean shouldSerializeText(Node node) {
		if (targetHtml5 && node != null && node.getNodeType() == Node.TEXT_NODE) {
			Node parent = node.getParentNode();
			if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
				switch (StringUtils.toStringOrEmpty((Object) parent.getNodeName()).toLowerCase()) {
					case "script":
					case "xmp":
					case "iframe":
					case "noembed":
					case "noframes":
					case "plaintext":
					case "style":
						return false;
				}
			}
		}
		return true;
	}

}
