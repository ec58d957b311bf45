package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.DOMExceptionImpl;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.util.SystemToolkit;
import com.dallator.util.css.CSSToolkit;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.Node;

/**
 * Implements a style sheet that resides in the DOM tree under an element.
 * You should extend this class and implement the abstract methods to
 * appropriately load the ownerNode's CSS value.
 *
 */
public abstract class ElementCSSStyleSheet extends CSSStyleSheetImpl {

	// ----------------------------------------------------------------
	//                          class members
	// ----------------------------------------------------------------

	static final String loadedDescription = "new sheet loaded from node";
	/**
	 * Both descriptions go into the StyleChangeEvent fired on load or on clear.
	 */
	static final String errorDescription = "stylesheet load/parse error";

	// ----------------------------------------------------------------
	//                           private members
	// ----------------------------------------------------------------

	private final NodeImpl ownerNode;
	private boolean parsed;

	// ----------------------------------------------------------------
	//                            constructor
	// ----------------------------------------------------------------

	public ElementCSSStyleSheet(NodeImpl ownerNode) {
		super();
		this.ownerNode = ownerNode;
		// The superclass setter is called directly because this class's own setOwnerNode always
		// throws.
		super.setOwnerNode(ownerNode);

		// Check the alternate attribute.
		boolean alternate = getAlternateFromNode();
		// Alternate sheets start disabled; non-alternate sheets keep the default enabled state.
		if (alternate) {
			setAlternate(alternate);
			setDisabled(true);
		}
	}


	// ----------------------------------------------------------------
	//                     superclass overrides
	// ----------------------------------------------------------------

	/**
	 * This method is disabled for style sheets that are part of the document.
	 *
	 * @param ownerNode the owner node
	 * @throws DOMExceptionImpl always, with an invalid modification code
	 */
	public final void setOwnerNode(Node ownerNode) {
		// Code 13 is the DOM INVALID_MODIFICATION_ERR; the owner is fixed for the sheet's
		// lifetime.
		throw new DOMExceptionImpl((short) 13, 0);
	}

	/**
	 * Returns the owner node.
	 */
	public final Node getOwnerNode() {
		return super.getOwnerNode();
	}

	/**
	 * This method is disabled for style sheets that are part of the document.
	 *
	 * @param parentStyleSheet the parent style sheet
	 * @throws DOMExceptionImpl always, with an invalid modification code
	 */
	public final void setParentStyleSheet(CSSStyleSheetImpl parentStyleSheet) {
		throw new DOMExceptionImpl((short) 13, 0);
	}


	// ----------------------------------------------------------------
	//                        abstract methods
	// ----------------------------------------------------------------

	/**
	 * Produces an input source for CSS text, or null if there is no
	 * source that can be parsed/loaded.
	 */
	protected abstract InputSource createInputSource();

	/**
	 * Returns true if the owner node falls in a valid position
	 * to have parsed CSS text read into it.
	 *
	 * @return true by default. Subclasses should override as appropriate.
	 */
	protected boolean isValidNodePosition() {
		return true;
	}

	/**
	 * Returns the encoding of the CSS text from the owner node, or null.
	 */
	protected String getEncodingFromNode() {
		return null;
	}

	/**
	 * Returns the media of the CSS text from the owner node, or null.
	 */
	protected String getMediaFromNode() {
		return null;
	}

	/**
	 * Returns the title of the CSS text from the owner node, or null.
	 */
	protected String getTitleFromNode() {
		return null;
	}

	/**
	 * Returns the type of CSS text from the owner node, or null.
	 */
	protected String getTypeFromNode() {
		return null;
	}

	/**
	 * Returns the alternate flag from the owner node, or false.
	 */
	protected boolean getAlternateFromNode() {
		return false;
	}


	// ----------------------------------------------------------------
	//                           parsing/loading methods
	// ----------------------------------------------------------------

	/**
	 * Returns the CSSOM parser for this style sheet.
	 */
	protected CSSOMParser getCSSOMParser() {
		return ((PSVIDocumentImplExt)getOwnerNode().getOwnerDocument()).
				getCSSOMParser();
	}

	/**
	 * Reads the CSS text from the node directly into this sheet. If the match
	 * fails this style sheet is emptied.
	 */
	public void parseStyleSheet() {
		// A sheet whose type does not match or whose node is out of position is treated as
		// unparsed and emptied below.
		parsed = isTypeMatched() && isValidNodePosition();
		if (parsed) {
			try {
				InputSource is = createInputSource();
				if (is != null) {

					// The source is loaded with the document's URL stream handler before parsing;
					// any failure lands in the catch and empties the sheet.
					CSSToolkit.load(is, getEncodingFromNode(),
							((PSVIDocumentImplExt)getOwnerNode().
									getOwnerDocument()).getURLStreamHandler());
					// The old text is captured before the rules change so the event carries both
					// versions.
					String oldCssText = getCssText();

					is.setEncoding(getEncodingFromNode());
					is.setMedia(getMediaFromNode());
					is.setTitle(getTitleFromNode());

					CSSStyleSheetImpl contents =
							(CSSStyleSheetImpl)getCSSOMParser().
							parseStyleSheet(is, ownerNode);

					setCssRules((CSSRuleListImpl)contents.getCssRules());
					fireEvent(new StyleChangeEvent(this,
							loadedDescription + ownerNode,
							oldCssText, getCssText()));

					// Copy the media and title as well.
					if (!SystemToolkit.objectEquals(contents.getMedia(),
							getMedia())) {
						// The media and title only change when they differ, avoiding extra change
						// events for identical values.
						setMedia(contents.getMedia().getMediaText());
					}

					if (!SystemToolkit.objectEquals(contents.getTitle(),
							getTitle())) {
						setTitle(contents.getTitle());
					}
				}
			} catch (Throwable throwable) {
				// Any failure, including a runtime error from the parser, is treated like a
				// mismatch and clears the rules.
				parsed = false;
			}
		}

		// Clearing and the error event happen only when rules exist, so repeated failures on an
		// empty sheet fire nothing.
		if (!parsed && getCssRules().getLength() > 0) {
			// Clear any existing rules.
			String oldCssText = getCssText();
			setCssRules(new CSSRuleListImpl());
			fireEvent(new StyleChangeEvent(this,
					errorDescription, oldCssText, getCssText()));
		}
	}

	// ----------------------------------------------------------------
	//                             private methods
	// ----------------------------------------------------------------

	/**
	 * Returns true if the type of data specified by this style sheet matches
	 * this object's type.
	 */
	private final boolean isTypeMatched() {
		String data = getTypeFromNode();
		// A missing or empty type accepts the sheet; otherwise the comparison ignores case, so
		// "TEXT/CSS" matches "text/css".
		return (data == null || data.length() == 0
				|| data.equalsIgnoreCase(getType()));
	}

}
