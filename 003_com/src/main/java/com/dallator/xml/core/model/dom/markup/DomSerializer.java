/*
 * Walks a DOM subtree depth-first and writes it as markup tokens into a PrettyWriter, using the
 * write helpers inherited from MarkupSerializer. serialize sets the shared output and resets the
 * frame stack, then serializeNode handles one node by its type and recurses through
 * serializeChildren. Each visited node pushes a NodeLayout frame holding its opening and closing
 * display and a needsBreak flag; popFrame folds the child's display and depth back into the
 * parent, and needsLineBreak reads those frames to decide where newlines go. Markers attached to a
 * parent node are handed to the writer just before the child at their offset, or after the last
 * child.
 */
package com.dallator.xml.core.model.dom.markup;

import com.dallator.css.CssKeyword;
import com.dallator.util.TextUtils;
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
import org.w3c.dom.ls.LSSerializerFilter;

/**
 * Serializes DOM nodes as markup into a {@link PrettyWriter}. Nodes can be
 * filtered with an {@link LSSerializerFilter}, and {@link PositionMarker
 * markers} can be passed in to record their positions in the output.
 */
public final class DomSerializer extends MarkupSerializer {

	public static final int MODE_NONE = 0;
	public static final int MODE_LINE = 1;
	public static final int MODE_INDENT = 2;
	public static final int MODE_FULL = 3;

	/**
	 * Modes shared by doctypeMode and the name, public ID and system ID resolvers, where
	 * ROOT_NAME, CUSTOM and FULL enter a fall-through chain at different points and a mode with no
	 * case resolves to null.
	 */
	public static final int DOCTYPE_NONE = 0;
	public static final int DOCTYPE_ROOT_NAME = 1;
	public static final int DOCTYPE_CUSTOM = 2;
	public static final int DOCTYPE_FULL = 3;

	private boolean formatOutput = true;
	private boolean wrapLines = true;
	private boolean skipRawText = false;
	private LSSerializerFilter filter;

	private int doctypeMode = DOCTYPE_CUSTOM;
	private int doctypeNameMode = DOCTYPE_ROOT_NAME;
	private String doctypeName;
	private int publicIdMode = DOCTYPE_CUSTOM;
	private String publicId;
	private int systemIdMode = DOCTYPE_CUSTOM;
	private String systemId;
	private boolean doctypeEnabled;
	/**
	 * Must hold only PositionMarker objects, because findMarkers casts each entry.
	 */
	private List markers;

	private boolean htmlVoidTags = false;

	/**
	 * Reusable layout frames indexed by stackTop: the current node's frame is frames[stackTop] and
	 * its parent's is frames[stackTop - 1], with stackTop at -1 when the stack is empty; the array
	 * starts at 10 slots and pushFrame grows it by 10.
	 */
	private NodeLayout frames[] = new NodeLayout[10];
	private int stackTop;
	private PrettyWriter output;

	/**
	 * Fills every slot so pushFrame can reuse a frame without checking for null.
	 */
	public DomSerializer() {
		for (int i = 0; i < this.frames.length; i++) {
			this.frames[i] = new NodeLayout();
		}
	}

	public void setFormatOutput(boolean formatOutput) {
		this.formatOutput = formatOutput;
	}

	public boolean isFormatOutput() {
		return this.formatOutput;
	}

	/**
	 * Chooses by the XML version reported by the superclass: version 1 follows formatOutput,
	 * version 2 always formats and any other value turns formatting off. When true, the document
	 * case writes the XML declaration and sets up the document frame as if a block child had
	 * already been written.
	 */
	public boolean shouldFormatChildren() {

		switch (getXmlVersion()) {
			case 1:
				return this.formatOutput;
			case 2:
				return true;
		}
		return false;
	}

	public void setWrapLines(boolean wrapLines) {
		this.wrapLines = wrapLines;
	}

	public boolean isWrapLines() {
		return this.wrapLines;
	}

	public String getNewline() {
		return this.wrapLines ? getEncoding() : null;
	}

	public boolean isSkipRawText() {
		return this.skipRawText;
	}

	public void setSkipRawText(boolean skipRawText) {
		this.skipRawText = skipRawText;
	}

	public void setFilter(LSSerializerFilter filter) {
		this.filter = filter;
	}

	public LSSerializerFilter getFilter() {
		return this.filter;
	}

	@SuppressWarnings({"fallthrough"})
	public short filterNode(org.w3c.dom.Node node) {

		if (this.filter != null && (this.filter.getWhatToShow() & nodeTypeFlag(node)) != 0) {
			switch (this.filter.acceptNode(node)) {
				case LSSerializerFilter.FILTER_SKIP:
					return LSSerializerFilter.FILTER_SKIP;
				case LSSerializerFilter.FILTER_REJECT:
					return LSSerializerFilter.FILTER_REJECT;
			}
		}

		return LSSerializerFilter.FILTER_ACCEPT;
	}

	/**
	 * The default of -1 has every bit set, so a node of unknown type passes the mask test in
	 * filterNode whenever the mask is non-zero.
	 */
	private int nodeTypeFlag(org.w3c.dom.Node node) {

		switch (node.getNodeType()) {
			case org.w3c.dom.Node.ELEMENT_NODE:
				return LSSerializerFilter.SHOW_ELEMENT;
			case org.w3c.dom.Node.ATTRIBUTE_NODE:
				return LSSerializerFilter.SHOW_ATTRIBUTE;
			case org.w3c.dom.Node.TEXT_NODE:
				return LSSerializerFilter.SHOW_TEXT;
			case org.w3c.dom.Node.CDATA_SECTION_NODE:
				return LSSerializerFilter.SHOW_CDATA_SECTION;
			case org.w3c.dom.Node.ENTITY_REFERENCE_NODE:
				return LSSerializerFilter.SHOW_ENTITY_REFERENCE;
			case org.w3c.dom.Node.ENTITY_NODE:
				return LSSerializerFilter.SHOW_ENTITY;
			case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
				return LSSerializerFilter.SHOW_PROCESSING_INSTRUCTION;
			case org.w3c.dom.Node.COMMENT_NODE:
				return LSSerializerFilter.SHOW_COMMENT;
			case org.w3c.dom.Node.DOCUMENT_NODE:
				return LSSerializerFilter.SHOW_DOCUMENT;
			case org.w3c.dom.Node.DOCUMENT_TYPE_NODE:
				return LSSerializerFilter.SHOW_DOCUMENT_TYPE;
			case org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE:
				return LSSerializerFilter.SHOW_DOCUMENT_FRAGMENT;
			case org.w3c.dom.Node.NOTATION_NODE:
				return LSSerializerFilter.SHOW_NOTATION;
			default:
				return -1;
		}
	}

	/**
	 * Determines whether or not if the serializer should emit a document type
	 * (&lt;!DOCTYPE&gt;) declaration.
	 */
	public void setDoctypeMode(int doctypeMode) {
		this.doctypeMode = doctypeMode;
	}

	public int getDoctypeMode() {
		return this.doctypeMode;
	}

	public void setDoctypeNameMode(int doctypeNameMode) {
		this.doctypeNameMode = doctypeNameMode;
	}

	public int getDoctypeNameMode() {
		return this.doctypeNameMode;
	}

	/**
	 * A custom name to use for the root element when producing a DOCTYPE
	 * declaration.
	 */
	public void setDoctypeName(String doctypeName) {
		this.doctypeName = doctypeName;
	}

	public String getDoctypeName() {
		return this.doctypeName;
	}

	public void setPublicIdMode(int publicIdMode) {
		this.publicIdMode = publicIdMode;
	}

	public int getPublicIdMode() {
		return this.publicIdMode;
	}

	/**
	 * A custom public ID to use when producing a DOCTYPE declaration.
	 */
	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	public String getPublicId() {
		return this.publicId;
	}

	public void setSystemIdMode(int systemIdMode) {
		this.systemIdMode = systemIdMode;
	}

	public int getSystemIdMode() {
		return this.systemIdMode;
	}

	/**
	 * A custom system ID to use when producing a DOCTYPE declaration.
	 */
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSystemId() {
		return this.systemId;
	}

	public void setDoctypeEnabled(boolean doctypeEnabled) {
		this.doctypeEnabled = doctypeEnabled;
	}

	public boolean isDoctypeEnabled() {
		return this.doctypeEnabled;
	}

	/**
	 * True only when doctypes are enabled and neither a custom public ID nor a custom system ID
	 * has been set; the result is passed to writeXmlDeclaration.
	 */
	public boolean isDoctypeOmitted() {
		return this.doctypeEnabled && this.publicId == null && this.systemId == null;
	}

	/**
	 * When true, void elements in nodes marked as XHTML are serialized with HTML5
	 * void tag syntax, not XML syntax.
	 */
	public void setHtmlVoidTags(boolean htmlVoidTags) {
		this.htmlVoidTags = htmlVoidTags;
	}

	/**
	 * The list of {@link PositionMarker markers} to inject into the serialized
	 * output.
	 */
	public void setMarkers(List markers) {
		this.markers = markers;
	}

	public List getMarkers() {
		return this.markers;
	}

	/**
	 * Does nothing if either argument is null. The node's index among its siblings, together with
	 * the markers attached to its parent, lets a marker that points just before this node fire.
	 * output is cleared in finally, but PrettyWriter buffers tokens, so the caller must still call
	 * flush on the writer to produce text.
	 */
	public void serialize(org.w3c.dom.Node node, PrettyWriter writer) throws IOException {

		if (node != null && writer != null) {
			try {
				this.output = writer;
				this.stackTop = -1;

				serializeNode(node, NodeUtils.getIndex(node), findMarkers(node.getParentNode()));

			} finally {
				this.output = null;
			}
		}
	}

	/**
	 * markers are the ones attached to this node's parent, and only those whose offset equals
	 * index are written before the node. SKIP serializes the children without the node's own
	 * markup, and REJECT drops the node with its whole subtree.
	 */
	private void serializeNode(org.w3c.dom.Node node, final int index, final List markers) throws IOException {

		switch (filterNode(node)) {
			case LSSerializerFilter.FILTER_ACCEPT:
				writeMarkers(markers, true, index, this.output);

				switch (node.getNodeType()) {
					case org.w3c.dom.Node.ELEMENT_NODE: {
						pushFrame(node);
						NodeLayout currentFrame = currentFrame();

						// Read right after pushFrame, so this is the element's own opening display
						// from resolveDisplay.
						boolean isBlockElement = currentFrame.isOpeningBlock();
						boolean isXhtmlElement = NodeUtils.isXhtmlElement(node, true);
						// Void status is checked only for XHTML elements, by lower-cased name; for
						// example an XHTML element named BR matches "br".
						boolean isVoidElement = isXhtmlElement && VOID_ELEMENTS.contains(node.getNodeName().toLowerCase());

						// empty review elements are closed as empty tags, except inside a review comment body
						if (!isVoidElement && "http://www.dallator.com/review".equals(node.getNamespaceURI()) && node.getFirstChild() == null) {
							isVoidElement = true;

							org.w3c.dom.Node ancestor = NodeUtils.getAncestorByName(node, "commentbody", false);
							// When such an ancestor exists in the same namespace, the decision
							// falls back to VOID_ELEMENTS, so other childless elements there get
							// an open and a close tag.
							if (ancestor != null && "http://www.dallator.com/review".equals(ancestor.getNamespaceURI()))
								isVoidElement = VOID_ELEMENTS.contains(node.getNodeName().toLowerCase());
						}

						// The break check runs before the open tag, so the break separates this
						// element from the content before it.
						newlineIfNeeded(node);
						this.writeOpenTagName(node.getNodeName(), Locale.ENGLISH, this.output);

						// The indent is raised after the tag name, so continuation lines of the
						// attributes and the children are indented one level deeper.
						if (isBlockElement)
							this.output.increaseIndent();

						writeAttributes(node);

						if (!isVoidElement) {
							writeOpenTagEnd(this.output);
							serializeChildren(node);

							if (isBlockElement)
								this.output.decreaseIndent();

							// A newline goes before the close tag only when pretty printing, the
							// frame's needsBreak flag is clear, and either the frame opens as a
							// block and reports isLeaf, or the last child popped left the frame's
							// closing display at block.
							if (this.output.isPrettyPrint()
									&& !currentFrame.getNeedsBreak()
									&& ((currentFrame.isOpeningBlock() && currentFrame.isLeaf()) || currentFrame.isClosingBlock()))
								this.output.writeNewline();

							writeCloseTag(node.getNodeName(), Locale.ENGLISH, this.output);
						} else {
							// With htmlVoidTags on, XHTML void elements end with a bare '>', as in
							// <br>; everything else on this path, including childless elements in
							// the special namespace, uses writeEmptyTagEnd.
							if (this.htmlVoidTags && isXhtmlElement) {
								this.output.writeChar('>');
							} else {
								writeEmptyTagEnd(this.output);
							}

							// The indent must be lowered on this path too, or every later sibling
							// would be indented one level too deep.
							if (isBlockElement)
								this.output.decreaseIndent();
						}

						popFrame();
						break;
					}
					case org.w3c.dom.Node.TEXT_NODE:
						pushFrame(node);
						// The parent frame's needsBreak flag is passed to writeText,
						// shouldWriteText can leave out raw-text content, and markers attached to
						// the text node itself go along so they can be placed inside the text.
						writeText(node.getNodeValue(), parentFrame().getNeedsBreak(), shouldWriteText(node), this.output, findMarkers(node));
						popFrame();
						break;
					case org.w3c.dom.Node.CDATA_SECTION_NODE:
						pushFrame(node);
						writeCData(node.getNodeValue(), this.output, findMarkers(node));
						popFrame();
						break;
					case org.w3c.dom.Node.COMMENT_NODE:
						pushFrame(node);
						// Comments and processing instructions get the same break check as
						// elements; text and CDATA never call it.
						newlineIfNeeded(node);
						writeComment(node.getNodeValue(), this.output, findMarkers(node));
						popFrame();
						break;
					case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
						pushFrame(node);
						newlineIfNeeded(node);
						writeProcessingInstruction(node.getNodeName(), node.getNodeValue(), this.output, findMarkers(node));
						popFrame();
						break;
					case org.w3c.dom.Node.DOCUMENT_NODE: {
						pushFrame(node);
						// When formatting, the frame gets closing display block and depth 2, which
						// is the state popFrame leaves after a block child.
						boolean formatOutput = shouldFormatChildren();

						if (formatOutput) {
							writeXmlDeclaration(getVersionString(), getNewline(), isDoctypeOmitted(), this.output);
							currentFrame().setClosingDisplay(CssKeyword.BLOCK);
							currentFrame().setDepth(2);
						}

						// A doctype is made up only in ROOT_NAME mode and only when the document
						// has none.
						if (this.doctypeMode == DOCTYPE_ROOT_NAME && ((Document)node).getDoctype() == null) {
							if (formatOutput && this.output.isPrettyPrint())
								this.output.writeNewline();

							// Passed as null, so each resolver skips its DocumentType branch and
							// falls through to the root element name or the configured values.
							DocumentType doctype = null;
							writeDoctype(resolveDoctypeName(node, doctype), Locale.ENGLISH, resolvePublicId(doctype), resolveSystemId(doctype), null, this.output);

							currentFrame().setClosingDisplay(CssKeyword.BLOCK);
							currentFrame().setDepth(2);
						}

						serializeChildren(node);

						popFrame();
						break;
					}
					case org.w3c.dom.Node.DOCUMENT_TYPE_NODE:
						// All of the doctype's markers are written whatever their offset. In
						// DOCTYPE_FULL mode the node itself is not written; otherwise it is
						// written again through the resolvers, together with its own internal
						// subset.
						writeMarkers(findMarkers(node), false, 0, this.output);
						if (this.doctypeMode != DOCTYPE_FULL) {
							pushFrame(node);
							newlineIfNeeded(node);
							DocumentType doctype = (DocumentType)node;
							writeDoctype(resolveDoctypeName(doctype, doctype), Locale.ENGLISH, resolvePublicId(doctype), resolveSystemId(doctype), doctype.getInternalSubset(), this.output);
							popFrame();
						}
						break;
					case org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE:
						pushFrame(node);
						serializeChildren(node);
						popFrame();
						break;
				}
				break;
			case LSSerializerFilter.FILTER_SKIP:
				pushFrame(node);
				serializeChildren(node);
				popFrame();
				break;
			case LSSerializerFilter.FILTER_REJECT:
				break;
		}
	}

	/**
	 * Markers on this node are matched against each child's sibling index, so a marker with offset
	 * 2 is written just before the third child. After the loop index equals the child count, so a
	 * marker at that offset lands after the last child. Children that are skipped or rejected
	 * still advance the index.
	 */
	private void serializeChildren(org.w3c.dom.Node node) throws IOException {
		List childMarkers = findMarkers(node);
		int index = 0;
		org.w3c.dom.Node child = node.getFirstChild();

		while (child != null) {
			serializeNode(child, index, childMarkers);
			child = child.getNextSibling();
			index++;
		}
		writeMarkers(childMarkers, true, index, this.output);
	}

	/**
	 * Falls through. ROOT_NAME tries the root element of context's document, then the doctype's
	 * name, then doctypeName. CUSTOM tries the doctype, then doctypeName. FULL uses doctypeName only.
	 */
	@SuppressWarnings({"fallthrough"})
	private String resolveDoctypeName(org.w3c.dom.Node context, DocumentType doctype) {

		switch (this.doctypeNameMode) {
			case DOCTYPE_ROOT_NAME: {
				Element element = NodeUtils.getDocumentElement(context);
				if (element != null) {
					String name = element.getNodeName();
					if (name != null)
						return name;
				}
			}
			// Example: in CUSTOM mode a doctype named html returns "html"; with no doctype,
			// control falls into the FULL case and returns doctypeName, which may be null.
			case DOCTYPE_CUSTOM:
				if (doctype != null)
					return doctype.getName();
			case DOCTYPE_FULL:
				return this.doctypeName;
		}
		return null;
	}

	/**
	 * CUSTOM prefers the doctype's public ID and falls through to the configured publicId when
	 * there is no doctype; FULL always uses publicId; NONE and ROOT_NAME yield null.
	 */
	@SuppressWarnings({"fallthrough"})
	private String resolvePublicId(DocumentType doctype) {

		switch (this.publicIdMode) {
			case DOCTYPE_CUSTOM:
				if (doctype != null)
					return doctype.getPublicId();
			case DOCTYPE_FULL:
				return this.publicId;
		}
		return null;
	}

	/**
	 * Same fall-through as resolvePublicId, applied to the system ID.
	 */
	@SuppressWarnings({"fallthrough"})
	private String resolveSystemId(DocumentType doctype) {

		switch (this.systemIdMode) {
			case DOCTYPE_CUSTOM:
				if (doctype != null)
					return doctype.getSystemId();
			case DOCTYPE_FULL:
				return this.systemId;
		}
		return null;
	}

	/**
	 * Only attributes that getSpecified reports as present in the source are written, and only
	 * when the filter accepts them, so SKIP and REJECT both drop an attribute. Each written
	 * attribute is preceded by one space token.
	 */
	private void writeAttributes(org.w3c.dom.Node node) throws IOException {

		if (node.hasAttributes()) {
			NamedNodeMap map = node.getAttributes();
			int count = map.getLength();
			for (int i = 0; i < count; i++) {
				Attr attr = (Attr)map.item(i);
				if (attr.getSpecified() && filterNode(attr) == LSSerializerFilter.FILTER_ACCEPT) {
					this.output.writeSpace();
					writeAttribute(attr.getName(), attr.getValue(), this.output);
				}
			}
		}
	}

	/**
	 * Linear scan that compares by identity and returns the matching markers in list order. It
	 * returns null when no marker matches or no list is set, and writeMarkers treats null as
	 * empty.
	 */
	private List findMarkers(org.w3c.dom.Node node) {
		ArrayList found = null;
		List markers = getMarkers();

		if (markers != null) {
			int count = markers.size();
			for (int i = 0; i < count; i++) {
				PositionMarker marker = (PositionMarker)markers.get(i);

				if (marker.getNode() == node) {
					if (found == null)
						found = new ArrayList();

					found.add(marker);
				}
			}
		}

		return found;
	}

	/**
	 * With check set, only markers whose offset equals index are queued; without it, all are
	 * queued. They become writer tokens, so their character positions are fixed only when the
	 * writer flushes.
	 */
	private void writeMarkers(final List markers, boolean check, int index, PrettyWriter output) throws IOException {
		if (markers != null) {
			int count = markers.size();
			for (int i = 0; i < count; i++) {
				PositionMarker marker = (PositionMarker)markers.get(i);

				if (!check || marker.getOffset() == index)
					output.addMarker(marker);
			}
		}
	}

	private void newlineIfNeeded(org.w3c.dom.Node node) throws IOException {
		if (needsLineBreak(node))
			this.output.writeNewline();
	}

	/**
	 * Only when pretty printing, with a parent frame whose needsBreak flag is clear and which is
	 * not both a document node and a root. Text nodes never get a break here. Other nodes get one
	 * when they open as a block, or when they open inline after the parent's closing display
	 * turned to block; inline after inline gives none.
	 */
	private boolean needsLineBreak(org.w3c.dom.Node node) {

		if (this.output.isPrettyPrint()) {
			NodeLayout parentFrame = parentFrame();
			if (parentFrame != null && !parentFrame.getNeedsBreak() && (!parentFrame.isDocumentNode() || !parentFrame.isRoot())) {
				NodeLayout currentFrame = currentFrame();

				if (node.getNodeType() != org.w3c.dom.Node.TEXT_NODE) {
					boolean parentBlock = parentFrame.isClosingBlock();
					boolean indentBlock = currentFrame.isOpeningBlock();

					return (indentBlock != parentBlock || indentBlock);
				}
			}
		}

		return false;
	}

	private NodeLayout currentFrame() {
		return (this.stackTop >= 0) ? this.frames[this.stackTop] : null;
	}

	/**
	 * Null for the bottom frame, so the node passed to serialize has no parent frame.
	 */
	private NodeLayout parentFrame() {
		return (this.stackTop > 0) ? this.frames[this.stackTop - 1] : null;
	}

	/**
	 * When the top slot is already in use, the array grows by 10, keeping the old frames and
	 * filling the new slots. The reused frame is fully reset: opening display from resolveDisplay,
	 * closing display inline until a child pops, and needsBreak taken from the parent or set by
	 * preformatting, so the flag spreads to the whole subtree.
	 */
	private void pushFrame(org.w3c.dom.Node node) {

		if (this.stackTop + 1 == this.frames.length) {

			NodeLayout newFrames[] = new NodeLayout[this.frames.length + 10];
			for (int i = 0; i < this.frames.length; i++)
				newFrames[i] = this.frames[i];

			for (int i = this.frames.length; i < newFrames.length; i++)
				newFrames[i] = new NodeLayout();

			this.frames = newFrames;
		}

		// stackTop is raised before the slot is read, so resolveDisplay and isParentInline below
		// see the real parent at stackTop - 1.
		NodeLayout frame = this.frames[++this.stackTop];
		frame.setNode(node);

		frame.setOpeningDisplay(resolveDisplay(node));
		frame.setClosingDisplay(CssKeyword.INLINE);
		frame.setNeedsBreak(isParentInline() || isPreformatted(node));
		frame.setDepth(0);
	}

	/**
	 * Before the frame is dropped, the parent keeps the greatest depth of any child (2 for a
	 * block, 1 otherwise; inline, block, inline leaves 2) and takes this child's opening display
	 * as its closing display, which is what the next sibling's break check reads.
	 */
	private void popFrame() {

		NodeLayout parentFrame = parentFrame();
		if (parentFrame != null) {

			NodeLayout currentFrame = currentFrame();

			int nodeDepth = currentFrame.isOpeningBlock() ? 2 : 1;
			if (nodeDepth > parentFrame.getDepth())
				parentFrame.setDepth(nodeDepth);

			parentFrame.setClosingDisplay(currentFrame.getOpeningDisplay());
		}

		this.stackTop--;
	}

	private boolean isParentInline() {
		return (this.stackTop > 0) ? this.frames[this.stackTop - 1].getNeedsBreak() : false;
	}

	/**
	 * xml:space is looked up by its qualified name and must equal "preserve" exactly; otherwise
	 * the node counts as preformatted when its closing display is pre.
	 */
	private boolean isPreformatted(org.w3c.dom.Node node) {

		if (node.hasAttributes()) {
			org.w3c.dom.Node space = node.getAttributes().getNamedItem("xml:space");
			if (space != null && space.getNodeValue().equals("preserve"))
				return true;
		}

		if (getClosingDisplay(node) == CssKeyword.PRE)
			return true;

		return false;
	}

	/**
	 * Elements take getOpeningDisplay and doctypes are always block. A processing instruction is
	 * block under a root frame that opens as a block, or under a non-root frame whose closing
	 * display is block; all other cases, including text, comments and a processing instruction
	 * with no parent frame, are inline.
	 */
	private CssKeyword resolveDisplay(org.w3c.dom.Node node) {
		NodeLayout nodeFrame;

		switch (node.getNodeType()) {
			case org.w3c.dom.Node.ELEMENT_NODE:
				return getOpeningDisplay(node);
			case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
				if ((nodeFrame = parentFrame()) != null) {

					if (nodeFrame.isRoot()) {
						if (nodeFrame.isOpeningBlock())
							return CssKeyword.BLOCK;
					} else if (nodeFrame.isClosingBlock()) {
						return CssKeyword.BLOCK;
					}
				}
				break;
			case org.w3c.dom.Node.DOCUMENT_TYPE_NODE:
				return CssKeyword.BLOCK;
		}

		return CssKeyword.INLINE;
	}

	// text inside raw text elements is left out when skipRawText is set
	private boolean shouldWriteText(org.w3c.dom.Node node) {

		if (this.skipRawText && node != null && node.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
			org.w3c.dom.Node parent = node.getParentNode();
			if (parent != null && parent.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				// Parent names are compared in lower case, so STYLE and Script also match.
				switch (TextUtils.toStringOrEmpty((Object)parent.getNodeName()).toLowerCase()) {
					case "style":
					case "script":
					case "xmp":
					case "iframe":
					case "noembed":
					case "noframes":
					case "plaintext":
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * Lower-case names of elements written with no content and no close tag, matched against
	 * lower-cased node names in serializeNode.
	 */
	private static final HashSet<String> VOID_ELEMENTS = new HashSet<>();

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

		// HTML5
		VOID_ELEMENTS.add("source");
		VOID_ELEMENTS.add("track");
		VOID_ELEMENTS.add("wbr");
	}
}
