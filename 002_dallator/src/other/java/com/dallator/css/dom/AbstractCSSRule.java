package com.dallator.css.dom;

import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.InputSourceExt;

import java.io.IOException;
import java.io.Serializable;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * Root of all CSS1 and CSS2 style sheet rule objects, like <code>CSSStyleRule</code>,
 * <code>CSSMediaRule</code>, <code>CSSFontFaceRule</code>,
 * <code>CSSPageRule</code>, <code>CSSNonOMRule</code>.
 *
 * @see org.w3c.dom.css.CSSRule
 * @see org.w3c.dom.css.CSSStyleRule
 * @see org.w3c.dom.css.CSSMediaRule
 * @see org.w3c.dom.css.CSSFontFaceRule
 * @see org.w3c.dom.css.CSSPageRule
 */
public abstract class AbstractCSSRule extends AbstractCSSNode
		implements CSSRule, Serializable {

	/** The parent style sheet implementation. Note: may be null. */
	CSSStyleSheetImpl parentStyleSheetImpl = null;
	/** The parent rule. Note: may be null. */
	CSSRule parentRule = null;
	/**
	 * This is the tree parent, and it is set apart from the constructor. Until setParentList is
	 * called the rule has no parent and no siblings.
	 */
	protected CSSRuleListImpl parentList = null;

	public AbstractCSSRule(CSSStyleSheetImpl parentStyleSheetImpl, CSSRule parentRule) {
		this.parentStyleSheetImpl = parentStyleSheetImpl;
		this.parentRule = parentRule;
	}

	/**
	 * The style sheet that contains this rule.
	 */
	public CSSStyleSheet getParentStyleSheet() {
		return parentStyleSheetImpl;
	}

	/**
	 * If this rule is contained inside another rule (e.g. a style rule inside
	 * an @media block), this is the containing rule. If this rule is not nested
	 * inside any other rules, this returns null.
	 */
	public CSSRule getParentRule() {
		return parentRule;
	}

	CSSOMParser getParser() {
		// Without a style sheet each call makes a new parser.
		return (parentStyleSheetImpl != null
				? parentStyleSheetImpl.getCSSOMParser()
				: new CSSOMParser());
	}

	CSSRule parseRule2(InputSource source) throws IOException {
		return getParser().parseRule(source, parentStyleSheetImpl, this);
	}

	CSSRule parseRuleText(String text, int errorCode) throws DOMException {
		// The read-only check comes before parsing, so no text is parsed for a read-only sheet.
		if (parentStyleSheetImpl != null && parentStyleSheetImpl.isReadOnly()) {
			throw new DOMExceptionImpl(
					DOMException.NO_MODIFICATION_ALLOWED_ERR,
					2
			);
		}
		try {
			InputSourceExt source = new InputSourceExt();
			source.setCharacterStream(text);
			AbstractCSSRule rule = (AbstractCSSRule)parseRule2(source);
			// The new text must parse to a rule of the same type. A mismatch is reported with the
			// caller's error code.
			if (rule.getType() != getType()) {
				throw new DOMExceptionImpl(
						DOMException.INVALID_MODIFICATION_ERR,
						errorCode
				);
			}
			// The parsed rule is a temporary object. Callers copy its fields into this rule, which
			// keeps its place in the list.
			return rule;
		}
		catch (CSSException exc) {
			throw new DOMExceptionImpl(
					DOMException.SYNTAX_ERR,
					0,
					exc.getMessage()
			);
		}
		catch (IOException exc) {
			throw new DOMExceptionImpl(
					DOMException.SYNTAX_ERR,
					0,
					exc.getMessage()
			);
		}
	}

	public void setParentList(CSSRuleListImpl parentList) {
		this.parentList = parentList;
	}

	/**
	 * The parent in the node tree is the containing rule list, not getParentRule or the style
	 * sheet.
	 */
	public AbstractCSSNode getParent() {
		return parentList;
	}

	/**
	 * By default a rule is a leaf. Rules that embed content must override this.
	 */
	public AbstractCSSNode getFirstChild() {
		// note: override for any subclass that gets childs (embedding node)!
		return null;
	}

	public AbstractCSSNode getLastChild() {
		// note: override for any subclass that gets childs (embedding node)!
		return getFirstChild();
	}

	/**
	 * @see com.dallator.css.dom.AbstractCSSNode#getNextSibling();
	 */
	public AbstractCSSNode getNextSibling() {
		// note: the respective rule list would have to be the parent of this node
		AbstractCSSNode nextSibling = null;
		if (parentList != null) {
			// Each lookup searches the list for this rule, so walking all siblings this way costs
			// quadratic time.
			int index = parentList.indexOf(this);
			++index;
			if (index < parentList.getLength()) {
				nextSibling = (AbstractCSSNode)parentList.item(index);
			}
		}
		return nextSibling;
	}

	/**
	 * @see com.dallator.css.dom.AbstractCSSNode#getPreviousSibling();
	 */
	public AbstractCSSNode getPreviousSibling() {
		// note: the respective rule list would have to be the parent of this node
		AbstractCSSNode previousSibling = null;
		if (parentList != null) {
			int index = parentList.indexOf(this);
			--index;
			if (index >= 0) {
				previousSibling = (AbstractCSSNode)parentList.item(index);
			}
		}
		return previousSibling;
	}

	public int getCSSOMType() {
		return RULE_NODE;
	}

}
