/*
 * Writes a DOM node and its subtree as XML markup into a Printer, recursing from serialize through
 * serializeNode and serializeChildren. An optional LSSerializerFilter checks each node first:
 * accepted nodes are written, skipped nodes contribute only their children, and rejected nodes are
 * dropped with their subtree. A stack of reusable NodeState objects, one per open node, records
 * display type, space preservation, content type and the last child's display type, and these
 * decide where line separators and indentation go. Positions from the update list are handed to
 * the printer as boundary points at the child offsets they name. Nothing reaches the writer until
 * the caller flushes the printer after serialize returns.
 */
package com.dallator.xml.core.model.dom.save;

import com.dallator.util.dom.DomUtil;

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

public final class DOMTreeSerializer
	extends DOMBaseSerializer
    
    {

	// ===========================================================
	// Public Constants
	// ===========================================================

	/**
	 * Document type serialization modes.
	 *
	 * @see #setDocTypeMode(int)
	 * @see #getDocTypeMode()
	 */
	public static final int DOC_TYPE_MODE_UNDEFINED	= 0;
	public static final int DOC_TYPE_MODE_CREATE	= 1;
	public static final int DOC_TYPE_MODE_USE		= 2;
	public static final int DOC_TYPE_MODE_HIDE		= 3;

	//---

	/**
	 * Document type serialization information sources.
	 *
	 * @see #setDocTypeNameSource(int)
	 * @see #getDocTypeNameSource()
	 * @see #setDocTypePublicIdSource(int)
	 * @see #getDocTypePublicIdSource()
	 * @see #setDocTypeSystemIdSource(int)
	 * @see #getDocTypeSystemIdSource()
	 */
	public static final int DOC_TYPE_SOURCE_UNDEFINED	= 0;
	public static final int DOC_TYPE_SOURCE_CONTEXT		= 1;
	public static final int DOC_TYPE_SOURCE_NODE		= 2;
	public static final int DOC_TYPE_SOURCE_CONSTANT	= 3;
	
	// ===========================================================
	// Private Member Variables
	// ===========================================================
	
	private boolean xmlDeclarationEnabled = true;
	private boolean encodingEnabled = true;

	//---

	private LSSerializerFilter lsSerializerFilter;

	//---

	private int docTypeMode = DOC_TYPE_MODE_USE;

	/**
	 * Each DOCTYPE part pairs a source selector with a constant. The determine methods fall back
	 * from context to node to constant, and an undefined source yields null.
	 */
	private int docTypeNameSource = DOC_TYPE_SOURCE_CONTEXT;
	private String docTypeName;

	private int docTypePublicIdSource = DOC_TYPE_SOURCE_NODE;
	private String docTypePublicId;

	private int docTypeSystemIdSource = DOC_TYPE_SOURCE_NODE;
	private String docTypeSystemId;

	private boolean docTypeStandalone;

	//---

	private List updateList;

	//---
	
	private NodeState[] nodeStates = new NodeState[10];
	/**
	 * Top of the nodeStates stack. It is -1 when the stack is empty, and the slot just below it
	 * holds the parent of the node being written.
	 */
	private int nodeStateIndex;

	//---

	private Printer printer;
	
	// ===========================================================
	// Constructors
	// ===========================================================

	public DOMTreeSerializer() {
		// Fills every slot up front, so pushNodeState reuses these objects and only allocates when
		// it grows the array.
		for (int i = 0; i < nodeStates.length; i++) {
			nodeStates[i] = new NodeState();
		}
	}

	// ===========================================================
	// Setters & Getters
	// ===========================================================

	public void setXMLDeclarationEnabled(boolean xmlDeclarationEnabled) {
		this.xmlDeclarationEnabled = xmlDeclarationEnabled;
	}
	
	//---------

	public boolean getXMLDeclarationEnabled() {
		return xmlDeclarationEnabled;
	}
	
	//---------

	public boolean determineXMLDeclarationEnabled() {
		// Version code 1 from getXMLVersion honours the flag, code 2 forces the declaration on,
		// and any other code suppresses it whatever the flag says.
		switch (getXMLVersion()) {
		case 1:
			return xmlDeclarationEnabled;
		case 2:
			return true;
		default:
			return false;
		}
	}

	//---------

	public void setEncodingEnabled(boolean encodingEnabled) {
		this.encodingEnabled = encodingEnabled;
	}

	//---------

	public boolean getEncodingEnabled() {
		return encodingEnabled;
	}

	//---------

	public String determineEncoding() {
		// When encoding is disabled, serializeXMLDeclaration receives null instead of the
		// inherited getEncoding value.
		if (encodingEnabled) {
			return getEncoding();
		}
		else {
			return null;
		}
	}

	//---------
	
	public void setLSSerializerFilter(LSSerializerFilter lsSerializerFilter) {
		this.lsSerializerFilter = lsSerializerFilter;
	}

	//---------
	
	public LSSerializerFilter getLSSerializerFilter() {
		return lsSerializerFilter;
	}
	
	//---------

	public short filterByLSSerializerFilter(Node node) {
		// The filter is consulted only when its whatToShow mask covers this node's type. Any
		// answer other than skip or reject counts as accept, as does every node the mask excludes;
		// with no filter set, every node is accepted.
		if (lsSerializerFilter != null) {
			if ((lsSerializerFilter.getWhatToShow() & getNodeTypeFlag(node)) != 0) {
				switch (lsSerializerFilter.acceptNode(node)) {
				case LSSerializerFilter.FILTER_SKIP:
					return LSSerializerFilter.FILTER_SKIP;
				case LSSerializerFilter.FILTER_REJECT:
					return LSSerializerFilter.FILTER_REJECT;
				}
			}
		}
		return LSSerializerFilter.FILTER_ACCEPT;
	}

	//---------
	
	private int getNodeTypeFlag(Node node) {
		// Maps a DOM node type to its NodeFilter show bit. Unknown types yield -1, whose bits are
		// all set, so any nonzero whatToShow mask lets the filter see such a node.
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
		default:
			return -1;
		}
	}

	//---------

	public void setDocTypeMode(int docTypeMode) {
		this.docTypeMode = docTypeMode;
	}

	//---------

	public int getDocTypeMode() {
		return docTypeMode;
	}
	
	//---------
	
	public void setDocTypeNameSource(int docTypeNameSource) {
		this.docTypeNameSource = docTypeNameSource;
	}

	//---------
	
	public int getDocTypeNameSource() {
		return docTypeNameSource;
	}

	//---------

	public void setDocTypeName(String docTypeName) {
		this.docTypeName = docTypeName;
	}

	//---------

	public String getDocTypeName() {
		return docTypeName;
	}
	
	//---------
	
	public void setDocTypePublicIdSource(int docTypePublicIdSource) {
		this.docTypePublicIdSource = docTypePublicIdSource;
	}

	//---------
	
	public int getDocTypePublicIdSource() {
		return docTypePublicIdSource;
	}

	//---------

	public void setDocTypePublicId(String docTypePublicId) {
		this.docTypePublicId = docTypePublicId;
	}

	//---------

	public String getDocTypePublicId() {
		return docTypePublicId;
	}
	
	//---------
	
	public void setDocTypeSystemIdSource(int docTypeSystemIdSource) {
		this.docTypeSystemIdSource = docTypeSystemIdSource;
	}

	//---------
	
	public int getDocTypeSystemIdSource() {
		return docTypeSystemIdSource;
	}

	//---------

	public void setDocTypeSystemId(String docTypeSystemId) {
		this.docTypeSystemId = docTypeSystemId;
	}

	//---------

	public String getDocTypeSystemId() {
		return docTypeSystemId;
	}
	
	//---------

	public void setDocTypeStandalone(boolean docTypeStandalone) {
		this.docTypeStandalone = docTypeStandalone;
	}

	//---------

	public boolean getDocTypeStandalone() {
		return docTypeStandalone;
	}

	//---------

	public boolean determineDocTypeStandalone() {
		// Checks the configured constant ids, not the ids read from a DocumentType node, so
		// standalone can be declared even when the document's own doctype carries a system id.
		return docTypeStandalone && docTypePublicId == null && docTypeSystemId == null;
	}
	
	//---------

	public void setUpdateList(List updateList) {
		this.updateList = updateList;
	}

	//---------

	public List getUpdateList() {
		return updateList;
	}

	// ===========================================================
	// Public Methods
	// ===========================================================

	public void serialize(Node node, Printer printer)
		throws IOException {		

		// Does nothing when either argument is null. The printer is held only for the duration of
		// the call, and the state stack is reset, so sequential calls start from an empty stack.
		if (node != null && printer != null) {
			try {
				this.printer = printer;
				nodeStateIndex = -1;
				// The starting node's boundary points are looked up among its parent's positions,
				// with its index among its siblings as the offset, exactly as for any child during
				// recursion.
				serializeNode(node,
							  					  DomUtil.getIndexInParent(node),
							  					  getUpdatePositions(node.getParentNode()));
			}
			finally {
				this.printer = null;
			}
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void serializeNode(Node node, int count, List positions)
		throws IOException {

		// Filtering happens before anything is written, so skipped and rejected nodes also drop
		// the parent-level boundary points at their own offset.
		switch (filterByLSSerializerFilter(node)) {
		case LSSerializerFilter.FILTER_ACCEPT:
			// Emits the parent's positions whose offset equals this node's index, placing them
			// just before its markup. For example, a position at offset 0 lands before the first
			// child.
			emitBoundaryPoints(positions, true, count, printer);

			switch (node.getNodeType()) {
			case Node.DOCUMENT_NODE:
				{
					pushNodeState(node);

					// Computed once because it also decides below whether a synthesized doctype
					// needs a leading line separator.
					boolean xmlDeclarationEnabled = determineXMLDeclarationEnabled();

					if (xmlDeclarationEnabled) {
						serializeXMLDeclaration(getVersionString(),
																		determineEncoding(),
																		determineDocTypeStandalone(),
																		printer);
						
						// Marks the declaration as a block-level child and the document as mixed,
						// so needsLineSeparator puts the next child on a new line. Without a
						// declaration the document state stays empty, and its first child starts
						// at the very beginning of the output.
						getCurrentNodeState().setLastChildDisplayType((short) 210);
						getCurrentNodeState().setContentType(NodeState.CONTENT_TYPE_MIXED);
					}
				
					// Only CREATE synthesizes a doctype, and only when the document has none. An
					// existing DocumentType child is written by the DOCUMENT_TYPE_NODE case
					// instead.
					if (docTypeMode == DOC_TYPE_MODE_CREATE) {
						DocumentType docType = ((Document) node).getDoctype();

						if (docType == null) {
							if (xmlDeclarationEnabled && printer.getIndenting()) {
								printer.lineSeparator();
							}
							
							// With no DocumentType node, the node sources have nothing to read, so
							// the determine methods fall through to their constants where the
							// switch allows it; no internal subset is passed.
							serializeDocumentType(determineDocTypeName(null),
																Locale.ENGLISH,
																determineDocTypePublicId(null),
																determineDocTypeSystemId(null),
																null,
																printer);
							
							// Same marking as after the declaration, so the root element is
							// separated from the generated doctype.
							getCurrentNodeState().setLastChildDisplayType((short) 210);
							getCurrentNodeState().setContentType(NodeState.CONTENT_TYPE_MIXED);
						}
					}

					serializeChildren(node);
					
					popNodeState();
				}
				break;

			case Node.ELEMENT_NODE:
				{
					pushNodeState(node);
					
					NodeState currentNodeState = getCurrentNodeState();
					// Only block-level elements raise the indentation level for their attributes
					// and content; inline elements keep the surrounding level.
					boolean elementBlockLevel = currentNodeState.isBlockLevel();
					boolean emptyElement = isEmptyElement(node);
					boolean indenting = elementBlockLevel;

					// Called after pushNodeState, so the check compares this element's display
					// type with the previous sibling's, as recorded in the parent state.
					emitLineSeparatorIfNeeded(node);
					serializeTagStart(node.getNodeName(), Locale.ENGLISH, printer);

					// Indenting after the tag name makes wrapped attributes and child lines sit
					// one step deeper than the start tag.
					if (indenting) {
						printer.indent();
					}
					
					serializeAttributes(node);

					// isEmptyElement decides by DTD rules, not only by whether children are
					// present.
					if (!emptyElement) {
						serializeEndOfOpenTag(printer);

						serializeChildren(node);
						
						// Unindenting before the closing line separator lines the end tag up with
						// its start tag.
						if (indenting) {
							printer.unindent();
						}

						// By now the state reflects the children. A block element with any block
						// child, or any element whose last child was block-level, gets its end tag
						// on a new line. Space-preserving elements never get one, so their
						// whitespace is left as the document has it.
						if (printer.getIndenting() && !currentNodeState.isPreserveSpace()) {
							if ((currentNodeState.isBlockLevel() && currentNodeState.isContentTypeMixed()) ||
									currentNodeState.lastChildDisplayTypeWasBlockLevel()) {
	
								printer.lineSeparator();
							}
						}
						
						serializeEndTag(node.getNodeName(), Locale.ENGLISH, printer);
					}
					else {
						// The empty form closes the tag at once. Children of an element whose end
						// tag the DTD forbids are not written at all.
						serializeEndOfEmptyTag(printer);
						
						if (indenting) {
							printer.unindent();
						}
					}

					popNodeState();
				}
				break;
				
			case Node.TEXT_NODE:
				pushNodeState(node);
				// Text never triggers emitLineSeparatorIfNeeded. Its state is pushed so that
				// isParentPreserveSpace reads the enclosing element, and popping records it as an
				// inline child there.
				serializeText(node.getNodeValue(),
											isParentPreserveSpace(),
											printer,
											getUpdatePositions(node));
				popNodeState();
				break;
				
			case Node.CDATA_SECTION_NODE:
				pushNodeState(node);
				// CDATA is written in place with no line separator check, like text. Its positions
				// are those whose container is this CDATA node.
				serializeCDATASection(node.getNodeValue(),
														printer,
														getUpdatePositions(node));
				popNodeState();
				break;
				
			case Node.COMMENT_NODE:
				pushNodeState(node);
				// A comment is never block-level, so it starts a new line only after a block-level
				// sibling.
				emitLineSeparatorIfNeeded(node);
				serializeComment(node.getNodeValue(),
											   printer,
											   getUpdatePositions(node));
				popNodeState();
				break;
				
			case Node.PROCESSING_INSTRUCTION_NODE:
				pushNodeState(node);
				emitLineSeparatorIfNeeded(node);
				// A processing instruction's display type depends on its surroundings, as
				// determineDisplayType shows.
				serializePI(node.getNodeName(),
										node.getNodeValue(),
										printer,
										getUpdatePositions(node));
				popNodeState();
				break;
				
			case Node.DOCUMENT_TYPE_NODE:
				// All positions inside the doctype are emitted before it unconditionally, even
				// when HIDE suppresses the doctype itself.
				emitBoundaryPoints(getUpdatePositions(node), false, 0, printer);

				if (docTypeMode != DOC_TYPE_MODE_HIDE) {
					pushNodeState(node);
					emitLineSeparatorIfNeeded(node);
					
					DocumentType docType = (DocumentType) node;
					
					serializeDocumentType(determineDocTypeName(docType),
																Locale.ENGLISH,
																determineDocTypePublicId(docType),
																determineDocTypeSystemId(docType),
																docType.getInternalSubset(),
																printer);
					
					popNodeState();
				}
				break;

			case Node.DOCUMENT_FRAGMENT_NODE:
			  // A fragment writes no markup of its own. Its state marks it as a container, so
			  // while it is still empty its first child gets no leading line separator.
			  pushNodeState(node);
				serializeChildren(node);
				popNodeState();
				break;
			}

			break;
			
		case LSSerializerFilter.FILTER_SKIP:
			// Skip node, but process its children
			pushNodeState(node);
			serializeChildren(node);
			popNodeState();
			break;
			
		case LSSerializerFilter.FILTER_REJECT:
			// Skip node and its children
			break;
		}
	}

	//---------

	private void serializeChildren(Node node)
		throws IOException {

		// Positions whose container is this node; each child is serialized with its index as the
		// offset.
		List positions = getUpdatePositions(node);
		
		Node child = node.getFirstChild();
		int count = 0;
		
		while (child != null) {
			serializeNode(child, count, positions);
			
			child = child.getNextSibling();
			count++;
		}

		// Emits positions whose offset equals the child count, which means after the last child.
		// That is offset 2 for a node with two children and offset 0 for a childless node.
		emitBoundaryPoints(positions, true, count, printer);
	}

	//---------

	/**
	 * Determine name of document type to use for serialization.
	 *
	 * @param docType Document type to use if requested (may be <CODE>null</CODE>)
	 *
	 * @return Document type name to use (may be <CODE>null</CODE>)
	 */
	private String determineDocTypeName(DocumentType docType) {
		// Cases fall through. CONTEXT tries the document element's name, then the DocumentType's
		// name, then the constant; NODE skips the first step. UNDEFINED or any unknown source
		// returns null.
		switch (docTypeNameSource) {
		case DOC_TYPE_SOURCE_CONTEXT:
			{
				Element docElement = DomUtil.getDocumentElement(docType);
				
				if (docElement != null) {
					String docElementName = docElement.getNodeName();
					
					if (docElementName != null) {
						return docElementName;
					}
				}
			}
			
			// Use node's name
		case DOC_TYPE_SOURCE_NODE:
			if (docType != null) {
				return docType.getName();
			}
			
			// Use constant value
		case DOC_TYPE_SOURCE_CONSTANT:
			return docTypeName;

		default:
			return null;
		}
	}

	//---------

	/**
	 * Determine public ID of document type to use for serialization.
	 *
	 * @param docType Document type to use if requested (may be <CODE>null</CODE>)
	 *
	 * @return Document type public identifier to use (may be <CODE>null</CODE>)
	 */
	private String determineDocTypePublicId(DocumentType docType) {
		switch (docTypePublicIdSource) {
		// NODE returns the DocumentType's public id even when that id is null. The constant is
		// used only when no DocumentType is given or CONSTANT is selected.
		case DOC_TYPE_SOURCE_NODE:
			if (docType != null) {
				return docType.getPublicId();
			}

			// Use constant value
		case DOC_TYPE_SOURCE_CONSTANT:
			return docTypePublicId;

		default:
			return null;
		}
	}

	//---------

	/**
	 * Determine system ID of document type to use for serialization.
	 *
	 * @param docType Document type to use if requested (may be <CODE>null</CODE>)
	 *
	 * @return Document type system identifier to use (may be <CODE>null</CODE>)
	 */
	private String determineDocTypeSystemId(DocumentType docType) {
		// Same fallback as for the public id: a node's value is returned as is, and the constant
		// serves only without a node or when CONSTANT is selected.
		switch (docTypeSystemIdSource) {
		case DOC_TYPE_SOURCE_NODE:
			if (docType != null) {
				return docType.getSystemId();
			}

			// Use constant value
		case DOC_TYPE_SOURCE_CONSTANT:
			return docTypeSystemId;

		default:
			return null;
		}
	}

	//---------

	private void serializeAttributes(Node node)
		throws IOException {

		// Only attributes present in the source are written, not ones supplied as defaults. Each
		// attribute must pass the filter on its own, and a skip or reject answer omits it. A space
		// precedes each attribute written.
		if (node.hasAttributes()) {
			NamedNodeMap attributes = node.getAttributes();

			int count = attributes.getLength();

			for (int index = 0; index < count; index++) {
				Attr attribute = (Attr) attributes.item(index);

				if (attribute.getSpecified()) {
					if (filterByLSSerializerFilter(attribute) == LSSerializerFilter.FILTER_ACCEPT) {
						printer.space();

						serializeAttribute(attribute.getName(),
															 attribute.getValue(),
															 printer);
					}
				}
			}
		}
	}
	
	//---------

	private List getUpdatePositions(Node node) {
		// Collects, in update-list order, the positions whose related container is this exact
		// node, compared by identity. Returns null instead of an empty list when there are none or
		// no update list is set, which emitBoundaryPoints accepts.
		List positions = null;

		List updateList = getUpdateList();
		if (updateList != null) {
			int documentPositionCount = updateList.size();

			for (int index = 0; index < documentPositionCount; index++) {
				AdjustablePosition position = (AdjustablePosition) updateList.get(index);

				if (position.getRelatedContainer() == node) {
					if (positions == null) {
						positions = new ArrayList();
					}

					positions.add(position);
				}
			}
		}

		return positions;
	}
	
	//---------

	private void emitBoundaryPoints(List positions, boolean levelOnly, int count, Printer printer)
		throws IOException {

		if (positions != null) {
			int positionCount = positions.size();

			for (int i = 0; i < positionCount; i++) {
				AdjustablePosition position = (AdjustablePosition) positions.get(i);

				// With levelOnly false every position is emitted; otherwise only those whose
				// offset matches count.
				if (!levelOnly || position.getRelatedOffset() == count) {
					printer.boundaryPoint(position);
				}
			}
		}
	}

	//---------

	private void emitLineSeparatorIfNeeded(Node node)
		throws IOException {

		if (needsLineSeparator(node)) {
			printer.lineSeparator();
		}		
	}
	
	//---------

	private boolean needsLineSeparator(Node node) {
		// Applies only when the printer indents and the parent does not preserve space. A document
		// or fragment that is still empty gives no separator, so its first child starts without
		// one.
		if (printer.getIndenting()) {
			NodeState parentNodeState = getParentNodeState();

			if (parentNodeState != null &&
					!parentNodeState.isPreserveSpace() &&
					(!parentNodeState.isContainerNode() ||
							!parentNodeState.isContentTypeEmpty())) {

				NodeState currentNodeState = getCurrentNodeState();

				switch (node.getNodeType()) {
				case Node.TEXT_NODE:
					// Should not be called ...
					break;

				default:
					boolean previousDisplayTypeBlockLevel = parentNodeState.lastChildDisplayTypeWasBlockLevel();
					boolean currentDisplayTypeBlockLevel = currentNodeState.isBlockLevel();

					// Equivalent to the current or the previous node being block-level. Inline
					// after inline stays on the line, while a block node, or anything following a
					// block sibling, starts a new line.
					return currentDisplayTypeBlockLevel != previousDisplayTypeBlockLevel ||
							currentDisplayTypeBlockLevel;
				}
			}
		}
		
		return false;
	}

	//---------

	private boolean isEmptyElement(Node node) {
		// With children, the element is empty only if the DTD forbids its end tag. Without
		// children, it is empty unless the end tag is required, so a childless element whose end
		// tag is required is written with both tags.
		if (node.hasChildNodes()) {
			return isEndTagForbidden(DomUtil.getElementName(node));
		}
		else {
			return !isEndTagRequired(DomUtil.getElementName(node));
		}
	}

	//---------

	private NodeState getCurrentNodeState() {
		if (nodeStateIndex >= 0) {
			return nodeStates[nodeStateIndex];
		}
		else {
			return null;
		}
	}

	//---------

	private NodeState getParentNodeState() {	
		// Null for the bottom entry, so the node that serialize was called on never has a parent
		// state.
		if (nodeStateIndex > 0) {
			return nodeStates[nodeStateIndex - 1];
		}
		else {
			return null;
		}
	}

	//---------

	private void pushNodeState(Node node) {
		// Grows by ten slots when the next push would run past the end, copying existing states
		// and filling the new slots. For example, pushing at index 9 of 10 slots yields 20 slots.
		if (nodeStateIndex + 1 == nodeStates.length) {
			NodeState[] newNodeStates = new NodeState[nodeStates.length + 10];

			for (int i = 0; i < nodeStates.length; i++) {
				newNodeStates[i] = nodeStates[i];
			}

			for (int i = nodeStates.length; i < newNodeStates.length; i++) {
				newNodeStates[i] = new NodeState();
			}

			nodeStates = newNodeStates;
		}

		// The index is incremented before the setters below run, so getParentNodeState and
		// isParentPreserveSpace inside them refer to the real parent.
		NodeState nodeState = nodeStates[++nodeStateIndex];

		nodeState.setNode(node);
		nodeState.setDisplayType(determineDisplayType(node));
		// A new node starts with no children: its last child type is 209, which isBlockLevel
		// treats as not block-level, and its content is empty.
		nodeState.setLastChildDisplayType((short) 209);
		// Space preservation is inherited from the parent or switched on by the node itself.
		nodeState.setPreserveSpace(isParentPreserveSpace() || hasPreserveSpace(node));
		nodeState.setContentType(NodeState.CONTENT_TYPE_EMPTY);
	}

	//---------

	private void popNodeState() {
		NodeState parentNodeState = getParentNodeState();

		if (parentNodeState != null) {
			NodeState currentNodeState = getCurrentNodeState();

			// Propagates to the parent. Content type only rises, EMPTY to INLINE_ONLY to MIXED, so
			// a single block child keeps the parent mixed. The child's display type becomes the
			// parent's last child type for the next sibling's line decision.
			int contentType = currentNodeState.isBlockLevel() ?
					NodeState.CONTENT_TYPE_MIXED : NodeState.CONTENT_TYPE_INLINE_ONLY;

			if (contentType > parentNodeState.getContentType()) {
				parentNodeState.setContentType(contentType);
			}

			parentNodeState.setLastChildDisplayType(currentNodeState.getDisplayType());
		}

		nodeStateIndex--;
	}

	//---------

	private boolean isParentPreserveSpace() {
		if (nodeStateIndex > 0) {
			return nodeStates[nodeStateIndex - 1].isPreserveSpace();
		}

		return false;
	}

	//---------
	
	private boolean hasPreserveSpace(Node node) {
		// True when the node carries xml:space with the exact value preserve, or when the
		// whitespace value is 369. Other xml:space values do not switch preservation off for a
		// node that inherits it from its parent.
		if (node.hasAttributes()) {
			Node spaceAttribute = node.getAttributes().getNamedItem("xml:space");
			
			if (spaceAttribute != null) {
				String spaceAttributeValue = spaceAttribute.getNodeValue();
				if (spaceAttributeValue.equals("preserve")) {
					return true;
				}
			}
		}

		if (getWhitespaceValue(node) == 369) {
			return true;
		}
		
		return false;
	}
	
	//---------

	private short determineDisplayType(Node node) {
		// Elements use the display value; a doctype is always 210, which counts as block-level.
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			return getDisplayValue(node);

		case Node.DOCUMENT_TYPE_NODE:
			return 210;

		case Node.PROCESSING_INSTRUCTION_NODE:
			{
				// A processing instruction takes 210 when it opens a block-level parent that has
				// no children yet, or when it follows a block-level sibling. Otherwise it falls to
				// 209, like text, comments and CDATA.
				NodeState parentNodeState = getParentNodeState();

				if (parentNodeState != null) {
					if (parentNodeState.isContentTypeEmpty()) {
						if (parentNodeState.isBlockLevel()) {
							return 210;
						}
					}
					else {
						if (parentNodeState.lastChildDisplayTypeWasBlockLevel()) {
							return 210;
						}
					}
				}
			}
			break;
		}

		return 209;
	}
}
