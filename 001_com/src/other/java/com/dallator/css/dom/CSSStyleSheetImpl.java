package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.InputSourceExt;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.w3c.b.b.u;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.e.b_2;
import org.w3c.dom.e.j;
import org.w3c.dom.e.n;
import org.w3c.dom.e.t;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * The CSSStyleSheet interface represents a CSS style sheet.
 */
public class CSSStyleSheetImpl extends AbstractCSSNode implements
		CSSObject, t,
		Serializable {

	private static final long serialVersionUID = -3078409805610554681L;

	private static final String alternateProperty = "alternate";

	private static final String hrefProperty = "href";

	private static final String titleProperty = "title";

	private static final String mediaProperty = "media";

	private static final String ownerRuleProperty = "ownerRule";

	private static final String ownerNodeProperty = "ownerNode";

	private static final String readOnlyProperty = "readOnly";

	/**
	 * The CSSOMParser responsible to parse CSS.
	 */
	private CSSOMParser parser = null;

	/**
	 * The node that associates this style sheet with the document.
	 */
	private Node ownerNode = null;

	/**
	 * The URI of this style sheet, or null for inline style sheets.
	 */
	private String href = null;

	/**
	 * If the style sheet is a linked style sheet, the value of its title
	 * attribute.
	 */
	private String title = null;

	/**
	 * A list of media types for this style sheet to be used with.
	 */
	private MediaListImpl media = new MediaListImpl();

	/**
	 * The current read-only status of the style sheet.
	 */
	private boolean readOnly = false;

	/**
	 * The alternate style sheet flag.
	 */
	private boolean alternate = false;
	
	/**
	 * The parent style sheet
	 */
	private CSSStyleSheetImpl parentStyleSheet = null;

	/**
	 * The rule that imported this style sheet.
	 */
	private b_2 ownerRule = null;

	/**
	 * The children rules.
	 */
	private CSSRuleListImpl cssRules = new CSSRuleListImpl();

	/**
	 * Creates a new CSSStyleSheetImpl instance.
	 */
	public CSSStyleSheetImpl() {
		super();
		// The rule list is owned by this sheet from construction, so rules can reach their parent
		// sheet before any parsing happens.
		this.cssRules.setParent(this);
	}

	/**
	 * Creates a new CSSStyleSheetImpl instance for the specified media.
	 * 
	 * @param title
	 *            title of the stylesheet.
	 * @param mediaText
	 *            media the list of media.
	 */
	public CSSStyleSheetImpl(String title, String mediaText) {
		this();
		this.title = title;
		// Runs after this() so the media list field already exists; a null or one-character media
		// text leaves it empty.
		setMedia(mediaText);
	}

	/**
	 * Determines the URI of this stylesheet if it has been loaded. If a style
	 * sheet has been refereced inline in the document, this value will be null.
	 */
	public String getHref() {
		return href;
	}

	/**
	 * Determines the media or device specifications for this sheet.
	 */
	public MediaList getMedia() {
		return media;
	}

	/**
	 * If this style sheet comes from an HTML <LINK> or an XML
	 * <?xml-stylesheet ?> processing instruction, the ownerNode attribute
	 * contains a reference to that node. If the style sheet in question is
	 * embedded via an inline <STYLE> element, this reference is also included.
	 * However, if the current style sheet is embedded as an @import rule within
	 * another style sheet, the ownerNode value is non-existent.
	 */
	public Node getOwnerNode() {
		return ownerNode;
	}

	/**
	 * The style sheet that contains this style sheet, if any.
	 */
	public StyleSheet getParentStyleSheet() {
		return parentStyleSheet;
	}

	/**
	 * An advisory title that is specified for this style sheet.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * The type of style sheet in question.
	 */
	public final String getType() {
		return "text/css";
	}

	/**
	 * If the current style sheet is an imported rule within another style sheet
	 * (the parent of this sheet is a rule of type RULE_IMPORT), this value is a
	 * reference to that rule.
	 * 
	 * @return The ImportRule instance.
	 */
	public b_2 getOwnerRule() {
		return ownerRule;
	}

	/**
	 * A list of rules in the CSS file.
	 * 
	 * @return The RuleList instance.
	 */
	public n getCssRules() {
		return cssRules;
	}

	/**
	 * Sets the CSS rules.
	 * 
	 * @param rules
	 *            the rules.
	 */
	protected void setCssRules(CSSRuleListImpl rules) {
		this.cssRules = rules;
		// The list handed in is re-parented to this sheet; it still belongs to whatever object
		// produced it, so the caller must not keep using it elsewhere.
		this.cssRules.setParent(this);
	}

	/**
	 * Sets the CSSOMParser to use for parsing CSSOM.
	 * 
	 * @param parser
	 *            the parser.
	 */
	public void setCSSOMParser(CSSOMParser parser) {
		this.parser = parser;
	}

	/**
	 * Gets the CSSOMParser to use for parsing CSS. The parent style sheet's
	 * parser is preferred; otherwise this sheet's own parser is created on
	 * demand.
	 * 
	 * @return the parser.
	 */
	protected CSSOMParser getCSSOMParser() {
		// An imported sheet shares its parent's parser, walking up the chain; only the topmost
		// sheet creates one, lazily, on first use.
		CSSOMParser currentParser = null;
		if (parentStyleSheet != null) {
			currentParser = parentStyleSheet.getCSSOMParser();
		}
		if (currentParser == null) {
			if (parser == null) {
				parser = new CSSOMParser();
			}
			currentParser = parser;
		}
		return currentParser;
	}

	void appendCssText(StringBuffer sb) {
		this.cssRules.appendCssText(sb);
	}

	/**
	 * Parses the given CSS text and replaces the rules of this style sheet
	 * with the parsed ones.
	 * 
	 * @param cssText
	 *            The String containing the CSS rule
	 * @exception org.w3c.dom.DOMException
	 */
	public void setCssText(String cssText) {
		// A read-only sheet rejects the change before anything is parsed, so its rules stay
		// untouched.
		if (this.isReadOnly()) {
			throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR,
					2);
		}
		InputSourceExt source;
		CSSStyleSheetImpl stylesheet;
		try {
			source = new InputSourceExt();
			source.setCharacterStream(cssText);
			CSSOMParser p = getCSSOMParser();
			// The text is parsed into a temporary sheet, and only its rule list is adopted, so a
			// syntax error leaves the current rules in place.
			stylesheet = (CSSStyleSheetImpl) p.parseStyleSheet(source);
			setCssRules(stylesheet.cssRules);
			// The change event fires only after the new rules are installed, so listeners see the
			// replaced content.
			fireEvent(new StyleChangeEvent(this,
					(short) 1, null));
		} catch (u pex) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					0, pex.getMessage());
		} catch (IOException ex) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					0, ex.getMessage());
		}
	}

	/*
	 * The insertRule method is used to insert a new rule into the style sheet.
	 * The new rule now becomes part of the cascade.
	 */
	public int insertRule(String cssText, int index)
			throws org.w3c.dom.DOMException {

		if (readOnly) {
			throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR,
					2);
		}

		try {
			InputSourceExt input = new InputSourceExt();
			input.setCharacterStream(cssText);

			CSSOMParser p = getCSSOMParser();
			b_2 rule = null;

			// The rule is parsed against this sheet, so it is created with this sheet as its
			// parent before it is inserted.
			rule = p.parseRule(input, this);

			CSSRuleListImpl rules = (CSSRuleListImpl) getCssRules();
			// Ordering checks run only when rules already exist; on an empty list any rule goes in
			// at any index the list accepts.
			if (rules.getLength() > 0) {
				short type;
				int errCode = -1;
				// rule type 2 is a charset rule, 3 an import rule
				if (rule.getType() == 2) {
					// A charset rule is accepted only at index 0, and only if the first rule is
					// not already a charset rule.
					if (index != 0) {
						errCode = 17;
					} else {
						type = rules.item(0).getType();
						if (type == 2) {
							errCode = 18;
						}
					}
				} else if (rule.getType() == 3) {
					// An import rule may only follow charset or import rules; for example, with
					// rules [charset, style], index 2 fails with code 19, while index 1 passes.
					if (index <= rules.getLength()) {
						for (int i = 0; i < index; i++) {
							type = rules.item(i).getType();
							if ((type != 2)
									&& (type != 3)) {
								errCode = 19;
								break;
							}
						}
					}
				}

				if (errCode > -1) {
					throw new DOMExceptionImpl(
							DOMException.HIERARCHY_REQUEST_ERR, errCode);
				}
			}

			// An out-of-range index surfaces here as ArrayIndexOutOfBoundsException and is turned
			// into INDEX_SIZE_ERR.
			rules.insert(rule, index);
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR,
					1, ex.getMessage());
		} catch (u pex) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					0, pex.getMessage());
		} catch (IOException ex) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					0, ex.getMessage());
		}
		// The returned index is the one the caller passed; it is never adjusted.
		return index;
	}

	/*
	 * The deleteRule method is used to delete a rule from the style sheet.
	 */
	public void deleteRule(int index) throws org.w3c.dom.DOMException {
		if (readOnly) {
			throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR,
					2);
		}

		// IndexOutOfBoundsException, will probably be thrown in any case,
		// doesn't need to
		// be thrown explicitly here.
		try {
			CSSRuleListImpl rules = (CSSRuleListImpl) getCssRules();
			// A bad index is reported through the list's own ArrayIndexOutOfBoundsException,
			// mapped to INDEX_SIZE_ERR.
			rules.delete(index);
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR,
					1, ex.getMessage());
		}
	}

	// CSSObject impl

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		// The event always fires, even when the value is unchanged; the old value is taken as the
		// negation of the new one.
		fireEvent(new StyleChangeEvent(this, readOnlyProperty,
				!this.readOnly, this.readOnly));
	}

	public void setOwnerNode(Node node) {
		Node oldValue = this.ownerNode;
		this.ownerNode = node;
		fireEvent(new StyleChangeEvent(this, ownerNodeProperty, oldValue, node));
	}

	public void setParentStyleSheet(CSSStyleSheetImpl parent) {
		this.parentStyleSheet = parent;
	}

	/**
	 * Sets the URI of this stylesheet.
	 * 
	 * @param href
	 *            The URI.
	 */
	public void setHref(String href) {
		String oldHref = this.href;
		this.href = href;
		fireEvent(new StyleChangeEvent(this, hrefProperty, oldHref, this.href));
	}

	/**
	 * Sets the title of this stylesheet.
	 * 
	 * @param title
	 *            The title.
	 */
	public void setTitle(String title) {
		String oldTitle = this.title;
		this.title = title;
		fireEvent(new StyleChangeEvent(this, titleProperty, oldTitle, this.title));
	}

	public void setMedia(String media) {
		String newMedia = null;
		MediaListImpl oldMedia = this.media;
		// Text shorter than two characters is ignored and the event reports a null new value; the
		// old value is the same list object that was just updated.
		if (media != null && media.length() > 1) {
			this.media.setMediaText(media);
			newMedia = this.media.getMediaText();
		}
		fireEvent(new StyleChangeEvent(this, mediaProperty, oldMedia, newMedia));
	}

	/**
	 * Sets the rule that imported this style sheet.
	 */
	void setOwnerRule(b_2 or) {
		b_2 oldOwnerRule = this.ownerRule;
		ownerRule = or;
		fireEvent(new StyleChangeEvent(this, ownerRuleProperty,
				oldOwnerRule, this.ownerRule));
	}

	/**
	 * Determines the namespace prefixes for this stylesheet and its child rules.
	 */
	public final Map getNamespacePrefixMap() {
		// A disabled sheet reports no prefix map at all rather than an empty one.
		return !getDisabled() ? this.cssRules.getNamespacePrefixMap() : null;
	}

	/**
	 * Appends all rules that may apply for the given CSSConfiguration.
	 */
	public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl rules,
			CSSConfiguration configuration, MediaAcceptor mediaAcceptor) {
		if (getDisabled()) {
			return rules;
		}
		// Rules are gathered only when the sheet is enabled and its media matches; otherwise the
		// incoming list is returned unchanged.
		if (this.media.isCoveredMediaType(configuration, mediaAcceptor)) {
			return this.cssRules.getApplyingRules(rules, configuration,
					mediaAcceptor);
		}
		return rules;
	}

	public ComputedCSSStyleDeclaration getStyle(
			ComputedCSSStyleDeclaration style, Element element,
			PseudoClassCombination pseudoClass,
			CSSConfiguration configuration, MediaAcceptor mediaAcceptor,
			String pseudoElement) {
		if (!getDisabled()
				&& this.media.isCoveredMediaType(configuration, mediaAcceptor)) {
			// The declaration passed in is returned as is when the sheet is disabled or its media
			// does not match.
			style = this.cssRules.getStyle(style, element, pseudoClass,
					configuration, mediaAcceptor, pseudoElement);
		}
		return style;
	}

	/**
	 * Appends all page style declarations that may apply for the given CSSConfiguration.
	 * 
	 * @return The page styles as a <code>Map</code>.
	 */
	public Map getPageStyles(Map styles, CSSConfiguration configuration,
			MediaAcceptor mediaAcceptor) {
		if (getDisabled()) {
			return styles;
		}
		if (this.media.isCoveredMediaType(configuration, mediaAcceptor)) {
			styles = this.cssRules.getPageStyles(styles, configuration,
					mediaAcceptor);
		}
		return styles;
	}

	public boolean isAlternate() {
		return alternate;
	}

	public void setAlternate(boolean alternate) {
		// Unlike setReadOnly, the event fires only on an actual change.
		if (this.alternate != alternate) {
			this.alternate = alternate;
			fireEvent(new StyleChangeEvent(this, alternateProperty,
					!this.alternate, this.alternate));
		}
	}

	public AbstractCSSNode getParent() {
		if (ownerRule != null) {
			// A sheet is linked into the node tree only through its import rule; an owner node
			// does not make it a child.
			return (AbstractCSSRule) ownerRule;
		}
		return null;
	}

	public AbstractCSSNode getFirstChild() {
		// The single child is the rule list, so first and last child are the same object.
		return (AbstractCSSNode) getCssRules();
	}

	public AbstractCSSNode getLastChild() {
		return getFirstChild();
	}

	public AbstractCSSNode getNextSibling() {
		AbstractCSSNode parent = getParent();
		if (parent instanceof j) {
			return (AbstractCSSNode) null;
		}
		return null;
	}

	public final AbstractCSSNode getPreviousSibling() {
		AbstractCSSNode parent = getParent();
		if (parent instanceof j) {
			return (AbstractCSSNode) null;
		}
		return null;
	}

	public final int getCSSOMType() {
		return 1;
	}

}
