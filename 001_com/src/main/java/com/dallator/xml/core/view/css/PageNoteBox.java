/*
 * A floated page note box whose style comes from the margin rule named by its type string in the
 * parent's computed style. When there is no parent, rule or style, it falls back to the base class
 * lookup. It is block level, out of normal flow and not anonymous. Clones keep the type but take
 * the page box as their parent.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginRuleImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.util.List;

import org.w3c.dom.Node;

public class PageNoteBox extends FloatedBoxView {
	/**
	 * Serves as the margin rule key and is passed on to clones.
	 */
	private String type;

	//---------------------------------------------------------------------------------------------------------------------

	public PageNoteBox(ViewRoot vrt, String pseudoType) {
		super((Node) null, vrt, null);
		type = pseudoType;
	}

	//---------------------------------------------------------------------------------------------------------------------

	public String getType() {
		return type;
	}

	//---------------------------------------------------------------------------------------------------------------------

	boolean isBlockLevel() {
		return true;
	}

	//---------------------------------------------------------------------------------------------------------------------

	public boolean isNormalFlow() {
		return false;
	}

	//---------------------------------------------------------------------------------------------------------------------

	public short getBoxViewType() {
		return 9;
	}

	//---------------------------------------------------------------------------------------------------------------------

	public boolean isAnonymous() {
		return false;
	}

	//---------------------------------------------------------------------------------------------------------------------

	protected List getGeneratedBoxesBoxes(short aPseudoType) {
		return null;
	}

	//---------------------------------------------------------------------------------------------------------------------

	protected ComputedCSSStyleDeclaration determineComputedStyle() {
		BoxViewNode parent = getParent();
		if (parent != null) {
			// The casts expect the parent's style to be a margin declaration and the rule to be a
			// margin rule.
			ComputedCSSMarginRuleImpl rule = (ComputedCSSMarginRuleImpl) ((ComputedCSSMarginOrDeclarationImpl) parent.getComputedStyle()).getMarginRule(type);
			if (rule != null) {
				ComputedCSSStyleDeclaration styleDeclaration = rule.getComputedStyle();
				if (styleDeclaration != null) {
					return styleDeclaration;
				}
			}
		}
		return super.determineComputedStyle();
	}

	//---------------------------------------------------------------------------------------------------------------------

	BoxViewNode createClone() {
		PageNoteBox clone = new PageNoteBox(getViewRoot(), type);
		// The clone's parent is the page box, which need not be this box's parent.
		clone.parent = getPageBox();
		return clone;
	}

}
