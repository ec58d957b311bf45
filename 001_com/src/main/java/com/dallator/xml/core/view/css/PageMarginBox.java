/*
 * Represents one margin box of a page. A numeric type code picks its style rule from the parent's
 * computed style and its slot in the margin layout. Its height is set from outside by the page
 * formatter, and its width is shrink-to-fit. Each style update reads vertical-align and computes a
 * stacking index from z-index plus a fraction that depends on the type. After each relayout,
 * alignContent positions the content.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginRuleImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

public class PageMarginBox extends BoxView {

	/**
	 * Set in updateBoxStyle; computeVerticalOffset reads it and expects it to be set.
	 */
	private CSSValueImpl verticalAlign;
	short marginBoxType;
	/**
	 * Read by the page formatter's comparator to order painting.
	 */
	private float stackingIndex = 0.0F;

	//---------------------------------------------------------------------------------------------------------------------

	public PageMarginBox(ViewRoot vrt, short marginBoxType) {
		super((Node) null, vrt, null);
		this.marginBoxType = marginBoxType;
	}

	//---------------------------------------------------------------------------------------------------------------------

	public boolean isNormalFlow() {
		return false;
	}

	//---------------------------------------------------------------------------------------------------------------------
	public short getBoxViewType() {
		return 8;
	}

	public boolean isBlockBoxView() {
		return true;
	}

	/**
	 * False only for 384, 386, 387 and 388; every other type counts as before the content.
	 */
	public boolean isPageMarginBeforeContentBox() {
		switch (getMarginBoxType()) {
		case 384:
		case 386:
		case 387:
		case 388:
			return false;
		}
		return true;
	}

	public float getStackingIndex() {
		return stackingIndex;
	}

	//---------------------------------------------------------------------------------------------------------------------

	public boolean isAnonymous() {
		return false;
	}

	boolean isFloatedBeforeContent() {
		return false;
	}

	boolean isInlineLevel() {
		return true;
	}

	//---------------------------------------------------------------------------------------------------------------------

	protected short getMarginBoxType() {
		return marginBoxType;
	}

	public String getMarginTypeString() {
		return CSSMarginRuleImpl.getMarginTypeString(marginBoxType);
	}

	//---------------------------------------------------------------------------------------------------------------------

	protected List getGeneratedBoxesBoxes(short aPseudoType) {
		return null;
	}

	//---------------------------------------------------------------------------------------------------------------------

	ComputedCSSStyleDeclaration determineComputedStyle() {
		// Expects the parent's computed style to be a margin declaration that holds a margin rule
		// named by this box's type string.
		return ((ComputedCSSMarginRuleImpl) ((ComputedCSSMarginOrDeclarationImpl) getParent().getComputedStyle()).getMarginRule(getMarginTypeString())).getComputedStyle();
	}

	//---------------------------------------------------------------------------------------------------------------------

	void updateBoxStyle() {
		super.updateBoxStyle();
		verticalAlign = getCSSValue("vertical-align");
		stackingIndex = computeStackingIndex();
	}

	//---------------------------------------------------------------------------------------------------------------------

	protected void computeHeight(int containerHeight, boolean inRelayout) {
		// The height is assigned by the page formatter.
	}

	//---------------------------------------------------------------------------------------------------------------------

	protected void computeWidth(int containerWidth, boolean inRelayout) {
		// The width shrinks to fit the content; the flags passed in say whether the left and right
		// margins are auto.
		computeShrinkToFitWidth(containingWidth, inRelayout, margin.left.isAuto(), margin.right.isAuto());
	}

	//---------------------------------------------------------------------------------------------------------------------

	private float computeStackingIndex() {
		// Uses the rounded z-index number, or 0 when z-index is not a number. It then adds 0 for
		// types 373, 377, 385 and 389, 0.4 for 375, 379, 382 and 387, and 0.3 for any other type.
		// For example, z-index 2 on type 375 gives 2.4.
		float stackingIndex = 0.0F;
		CSSValueImpl zIndex = (CSSValueImpl) getComputedStyle().getPropertyCSSValueSimple("z-index");
		if (zIndex.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
			stackingIndex = Math.round(zIndex.getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
		}
		switch (getMarginBoxType()) {
		case 373:
		case 377:
		case 385:
		case 389:
			break;
		case 375:
		case 379:
		case 382:
		case 387:
			stackingIndex += 0.4F;
			break;
		default:
			stackingIndex += 0.3F;
			break;
		}

		return stackingIndex;
	}

	//---------------------------------------------------------------------------------------------------------------------

	int computeVerticalOffset() {
		// A length or percentage value (code 0) joins the baseline group, which offsets by this
		// box's baseline minus the first child's baseline. Other code-0 values give 0. Code 356
		// gives half the spare height and code 158 gives all of it; for example, height 100 with
		// content 40 gives 30 and 60. Negative results become 0.
		int verticalOffset = 0;
		switch (verticalAlign.getNumericalStringValue()) {
		case 0:
			if (!(verticalAlign.isLengthOrPercentage())) {
				break;
			}
			// fall through
		case 352:
		case 353:
		case 354:
		case 355:
		case 357:
			verticalOffset = getBaseline() - getFirstChild().getBaseline();
			break;
		case 356:
			verticalOffset = (heightProperty.pixel - getFormatter().getContentBounds().height) / 2;
			break;
		case 158:
			verticalOffset = heightProperty.pixel - getFormatter().getContentBounds().height;
			break;
		}
		return Math.max(verticalOffset, 0);
	}

	//---------------------------------------------------------------------------------------------------------------------

	void relayoutBounds(int containerX, int containerY, int containerWidth, int containerHeight) {
		super.relayoutBounds(containerX, containerY, containerWidth, containerHeight);
		// Content alignment runs after the base relayout so that it uses the new bounds.
		alignContent();

	}

	public BoxViewNode cloneBoxViewNode() {
		// The clone copies only the type and the parent.
		PageMarginBox clone = new PageMarginBox(getViewRoot(), marginBoxType);
		clone.parent = getParent();
		return clone;
	}

	public String toString() {
		// Inserts the type name in parentheses at index 13 of the base string; StringBuffer.insert
		// throws if that string is shorter than 13 characters.
		return new StringBuffer(super.toString()).insert(13, new StringBuffer("(").append(getMarginTypeString()).append(")").toString()).toString();
	}

}
