package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.floating.TextContent;

import org.w3c.dom.Node;

/**
 * Whitespace checker.
 */
public class WhitespaceChecker {

	//------------------------------------------------------------------------| Methods
	
	/**
	 * Answers whether the text box holds no text or a single non-breaking space
	 * between its editable bounds while its node is not ignorable.
	 */
	public boolean isIgnorable(InlineBoxView textBox) {
		if (textBox.isContentText()) {
			TextContent.updateText(textBox);
			String contentString = textBox.getTextData().getText();
			int length = contentString.length();
			// The set of single characters that count as empty is fixed to the four space
			// characters in this literal.
			if ((0 == length)
					|| ((1 == length) && (-1 != "\u00A0\u202F\u2007\u180E"
							.indexOf(contentString.charAt(0))))) {
				// Both editable bounds must be reached; otherwise the box is never ignorable.
				if (textBox.isAtEditableEnd() && textBox.isAtEditableStart()) {
					return !isIgnorable(textBox.getTextData().getNode());
				}
			}
		}
		return false;
	}
	
	/** Answers whether the specified DOM node is ignorable whitespace. */
	public boolean isIgnorable(Node node) {
		// No DOM node is treated as ignorable here, so the text-box check depends only on its text
		// and editable bounds.
		return false;
	}
}
