/*
 * A processing instruction whose data carries pseudo-attributes, exposing a CSS style sheet built
 * from them. Pseudo-attributes are read, tested and written by parsing the instruction's data
 * through NodeUtils. getSheet creates and parses the sheet lazily and caches it, and the inner
 * sheet class takes its href, charset, media, title, type and alternate state from those
 * pseudo-attributes.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.apache.xerces.dom.ProcessingInstructionImpl;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.stylesheets.LinkStyle;
import com.dallator.w3c.dom.stylesheets.StyleSheet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StyleSheetProcessingInstructionImpl extends ProcessingInstructionImpl implements LinkStyle {
	private static final long serialVersionUID = 3986004307701228754L;

	private ElementCSSStyleSheet styleSheet;

	public StyleSheetProcessingInstructionImpl(Document ownerDocument, String target, String data) {
		super((CoreDocumentImpl) ownerDocument, target, data);
	}

	public String getPseudoAttribute(String name) {
		return NodeUtils.getAttributeInMarkup(data, name);
	}

	public void setPseudoAttribute(String name, String value) {
		// Writes the data field directly instead of going through setData.
		data = NodeUtils.setAttributeInMarkup(data, name, value);
	}

	public boolean hasPseudoAttribute(String name, String value, boolean ignoreCase) {
		return NodeUtils.hasAttributeInMarkup(data, name, value, ignoreCase);
	}

	@Override
	public StyleSheet getSheet() {
		// The type test is case-sensitive, so only exactly "text/css" creates a sheet. Otherwise
		// null is returned, and the test is repeated on each call until a sheet exists.
		if(styleSheet==null && hasPseudoAttribute("type", "text/css", false)){
			styleSheet = new ProcessingInstructionCSSStyleSheet(this);
			styleSheet.parseStyleSheet();
		}
		return styleSheet;
	}

	final class ProcessingInstructionCSSStyleSheet extends LinkNodeCSSStyleSheet {
		private static final long serialVersionUID = -212025589194766483L;

		ProcessingInstructionCSSStyleSheet(NodeImpl node) {
			super(node);
			setMedia(getMediaQuery());
			setTitle(getSourceTitle());
		}

		@Override
		protected boolean isParseEnabled() {
			final Node node = getOwnerNode();
			final Document document = node.getOwnerDocument();
			// Parsing is allowed only when the instruction is a direct child of the document and
			// NodeUtils.isAfter holds for it against the document element.
			return node.getParentNode() == document && NodeUtils.isAfter(node, document.getDocumentElement());
		}

		@Override
		protected String getHrefSpec() {
			return getPseudoAttribute("href");
		}

		@Override
		protected String getEncodingName() {
			return getPseudoAttribute("charset");
		}

		@Override
		protected String getMediaQuery() {
			return getPseudoAttribute("media");
		}

		@Override
		protected String getSourceTitle() {
			return getPseudoAttribute("title");
		}

		@Override
		protected String getRequiredType() {
			return getPseudoAttribute("type");
		}

		@Override
		protected boolean isInitiallyDisabled() {
			// alternate="yes" is matched without regard to case and makes the sheet start
			// disabled.
			return hasPseudoAttribute("alternate", "yes", true);
		}

	}

}
