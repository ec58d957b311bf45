/*
 * Models one page-margin rule such as "@top-left { ... }": its margin name, its style block,
 * optional page pseudo classes and a back link to the declaration that holds it. Static helpers
 * convert between margin names, PageMarginType constants and numeric margin codes. In the node
 * tree, the holding declaration is the parent and the style block is the only child. Siblings come
 * from asking that parent for this rule's index and stepping one place either way.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.w3c.dom.css.CSSRule;

import java.io.Serializable;
import java.util.List;

import org.w3c.dom.DOMException;

public class CSSMarginRuleImpl extends AbstractCSSRule implements CSSPropertyConstants, Serializable, CSSMarginRule {

	private static final long		serialVersionUID	= 899273311811390881L;

	/**
	 * Every rule starts with an empty margin style whose parent rule is this one; setCssText may
	 * replace it.
	 */
	protected CSSMarginStyle		style				= new CSSMarginStyleImpl(this);
	protected String				margin				= null;
	/**
	 * Set and cleared by CSSMarginOrDeclarationImpl when the rule is added or removed; getParent
	 * returns it.
	 */
	private CSSMarginOrDeclarationImpl parentDeclaration = null;
	private List<String> pseudoClasses = null;

	/**
	 * The page-margin boxes. The string form of each is the margin name as the parser reports it:
	 * its at-keyword without the "@".
	 */
	public enum PageMarginType {
		AT_TOP(CSS_AT_TOP),
		AT_TOP_LEFT_CORNER(CSS_AT_TOP_LEFT_CORNER),
		AT_TOP_LEFT(CSS_AT_TOP_LEFT),
		AT_TOP_CENTER(CSS_AT_TOP_CENTER),
		AT_TOP_RIGHT(CSS_AT_TOP_RIGHT),
		AT_TOP_RIGHT_CORNER(CSS_AT_TOP_RIGHT_CORNER),
		AT_LEFT_TOP(CSS_AT_LEFT_TOP),
		AT_LEFT_MIDDLE(CSS_AT_LEFT_MIDDLE),
		AT_LEFT_BOTTOM(CSS_AT_LEFT_BOTTOM),
		AT_RIGHT_TOP(CSS_AT_RIGHT_TOP),
		AT_RIGHT_MIDDLE(CSS_AT_RIGHT_MIDDLE),
		AT_RIGHT_BOTTOM(CSS_AT_RIGHT_BOTTOM),
		AT_BOTTOM(CSS_AT_BOTTOM),
		AT_BOTTOM_LEFT_CORNER(CSS_AT_BOTTOM_LEFT_CORNER),
		AT_BOTTOM_LEFT(CSS_AT_BOTTOM_LEFT),
		AT_BOTTOM_CENTER(CSS_AT_BOTTOM_CENTER),
		AT_BOTTOM_RIGHT(CSS_AT_BOTTOM_RIGHT),
		AT_BOTTOM_RIGHT_CORNER(CSS_AT_BOTTOM_RIGHT_CORNER),
		RO_AT_BUBBLE_AREA("-ro-bubble-area"),
		RO_AT_SIDENOTE("-ro-sidenote");

		private final String marginName;

		PageMarginType(String marginName) {
			this.marginName = marginName;
		}

		@Override
		public String toString() {
			return marginName;
		}
	}

	public CSSMarginRuleImpl(CSSStyleSheetImpl parSheet, CSSRule parRule, String margin) {
		super(parSheet, parRule);
		this.margin = margin;
	}

	/**
	 * Reverse of parseMarginType for the eighteen standard codes, so 419 gives "top-left". 578
	 * also gives "bubble-area", which parseMarginType does not map back, and any other code,
	 * including 0, gives "unknown".
	 */
	public static String getMarginTypeString(short marginType) {

		switch (marginType) {
		case 429:
			return "bottom";
		case 430:
			return "bottom-left-corner";
		case 431:
			return "bottom-left";
		case 432:
			return "bottom-center";
		case 433:
			return "bottom-right";
		case 434:
			return "bottom-right-corner";
		case 422:
			return "top-right-corner";
		case 421:
			return "top-right";
		case 420:
			return "top-center";
		case 419:
			return "top-left";
		case 418:
			return "top-left-corner";
		case 417:
			return "top";
		case 423:
			return "left-top";
		case 425:
			return "left-bottom";
		case 424:
			return "left-middle";
		case 426:
			return "right-top";
		case 427:
			return "right-middle";
		case 428:
			return "right-bottom";
		case 578:
			return "bubble-area";

		}
		return "unknown";
	}

	/**
	 * The page-margin box of the given margin name (as the parser reports it), or null for any other name.
	 */
	public static final PageMarginType getMarginType(String name) {
		// A linear, case-sensitive scan of the enum strings, so "-ro-sidenote" matches
		// RO_AT_SIDENOTE but "@-ro-sidenote" or "-RO-SIDENOTE" gives null.
		for (PageMarginType type : PageMarginType.values()) {
			if (type.toString().equals(name)) {
				return type;
			}
		}
		return null;
	}

	static final short parseMarginType(String name) {
		// Takes exact lowercase names without "@"; any other name returns 0, and a null name
		// throws NullPointerException from the string switch.
		switch (name) {
		case "top":
			return 417;
		case "bottom":
			return 429;
		case "top-left":
			return 419;
		case "left-top":
			return 423;
		case "top-right":
			return 421;
		case "right-top":
			return 426;
		case "top-center":
			return 420;
		case "bottom-left":
			return 431;
		case "left-middle":
			return 424;
		case "left-bottom":
			return 425;
		case "bottom-right":
			return 433;
		case "right-middle":
			return 427;
		case "right-bottom":
			return 428;
		case "bottom-center":
			return 432;
		case "top-left-corner":
			return 418;
		case "top-right-corner":
			return 422;
		case "bottom-left-corner":
			return 430;
		case "bottom-right-corner":
			return 434;
		}

		return 0;
	}

	@Override
	public short getType() {
		return 106;
	}

	@Override
	void appendCssText(StringBuilder sb) {
		// For margin "top-left" this writes "@top-left { ", then the style's own text and " }";
		// pseudo classes are not written.
		sb.append('@').append(margin).append(" { ");
		getStyle().appendCssText(sb);
		sb.append(" }");
	}

	@Override
	public void setCssText(String cssText) throws DOMException {
		// Only the margin name and style are taken over; pseudoClasses and the parent declaration
		// keep their current values.
		CSSMarginRuleImpl tmpRule = (CSSMarginRuleImpl) this.parseRule(cssText, 10);

		// The margin name and the style block are taken from the parsed text.
		this.margin = tmpRule.margin;
		// The adopted style still names the temporary rule as its parent rule, so it is pointed
		// back at this rule next.
		this.style = tmpRule.style;
		((CSSStyleDeclarationImpl) this.style).setParentRule(this);
		fireEvent(new StyleChangeEvent(this, (short) 1, null));
	}

	@Override
	public CSSStyleDeclarationImpl getStyle() {
		return (CSSStyleDeclarationImpl) style;
	}

	@Override
	public String getMargin() {
		return margin;
	}

	/**
	 * The page side pseudo classes after the margin name, as in "@-ro-sidenote:left"; null when there are none.
	 */
	public List<String> getPseudoClasses() {
		return pseudoClasses;
	}

	public void setPseudoClasses(List<String> pseudoClasses) {
		// Keeps the caller's list itself, so later changes to that list change getSpecificity.
		this.pseudoClasses = pseudoClasses;
	}

	/**
	 * One B per pseudo class; the specificity of the page rule is added when the rule is cascaded.
	 */
	public SpecificityImpl getSpecificity() {
		// For ["left", "first"], SPECIFICITY_B is added twice; a null or empty list leaves
		// SPECIFICITY_NULL.
		SpecificityImpl specificity = SpecificityImpl.SPECIFICITY_NULL;
		if (pseudoClasses != null) {
			for (int i = 0; i < pseudoClasses.size(); i++) {
				specificity = SpecificityImpl.add(specificity, SpecificityImpl.SPECIFICITY_B);
			}
		}
		return specificity;
	}

	void setParentDeclaration(CSSMarginOrDeclarationImpl parentDeclaration) {
		this.parentDeclaration = parentDeclaration;
	}
	
	@Override
	public AbstractCSSNode getParent() {
		return parentDeclaration;
	}
	
	@Override
	public AbstractCSSNode getFirstChild() {
		return getStyle();
	}

	@Override
	public AbstractCSSNode getLastChild() {
		return getFirstChild();
	}

	@Override
	public AbstractCSSNode getNextSibling() {
		return getSibling(true);
	}

	@Override
	public AbstractCSSNode getPreviousSibling() {
		return getSibling(false);
	}

	private AbstractCSSNode getSibling(boolean next) {
		if (parentDeclaration != null) {
			CSSMarginOrDeclarationImpl parent = parentDeclaration;
			// Take a parent with 2 properties and margin rules [A, B]: for A the index is 2, so
			// next gives 3 (B) and previous gives 1 (the second property). The bounds check
			// returns null past either end.
			int ix = parent.indexOf(this);
			if (next) {
				ix++;
			} else {
				ix--;
			}
			if (ix >= 0 && ix < parent.getLength()) {
				return parent.getChild(ix);
			}
		}
		return null;
	}
}
