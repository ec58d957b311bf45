package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginRuleImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.util.List;

import org.w3c.dom.Node;

/** 
 * Generated view box of a margin-type value.
 */ 
public class MarginTypeBox extends BlockBox {
	private short marginType;

	private CSSValueImpl verticalAlignValue;

	// //////////////////////////////////////////////////////////////////////////
	// Construction
	// //////////////////////////////////////////////////////////////////////////

	public MarginTypeBox(final ViewRoot viewRoot, final short marginType) {
		super((Node)null, viewRoot, null);
		this.marginType = marginType;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Overwritten methods
	// //////////////////////////////////////////////////////////////////////////

	/** Boxes are not part of the normal flow. */
	@Override
	public boolean isNormalFlow() {
		return false;
	}

	/** Answers an integer identifying the concrete view node type. */
	@Override
	public short getBoxViewType() {
		return 8;
	}

	public boolean isBaselineRelevant() {
		switch (getMarginType()) {
			// The listed margin types return false; every other type returns true.
			case 395:
			case 397:
			case 398:
			case 399:
			case 452:
				return false;
			default:
				return true;
		}
	}

	/** Answers whether the box is anonymous, i.e. only generated for layout purposes. */
	@Override
	public boolean isAnonymous() {
		return false;
	}

	@Override
	boolean allowsChildren() {
		return false;
	}

	boolean isMarginBoxFlag() {
		return true;
	}

	public short getMarginType() {
		return marginType;
	}

	public String getMarginTypeName() {
		return CSSMarginRuleImpl.getMarginTypeString(marginType);
	}

	/** No children are collected. */
	@Override
	protected List collectChildren(final short level) {
		return null;
	}

	/** Return the style of the parent's margin rule for this margin type. */
	@Override
	ComputedCSSStyleDeclaration resolveComputedStyle() {
		// This requires a parent whose style has a margin rule for this type; otherwise it throws.
		return ((ComputedCSSMarginRuleImpl)((ComputedCSSMarginOrDeclarationImpl)getParent().getComputedStyle())
				.getMarginRule(getMarginTypeName())).getComputedStyle();
	}

	/** 
	 * Updates the cached styles and the vertical-align value.
	 */
	@Override
	void updateBoxStyle() {
		super.updateBoxStyle();
		verticalAlignValue = getCSSValue("vertical-align");
	}

	@Override
	int computeVerticalOffset() {
		int offset = 0;
		switch (verticalAlignValue.getNumericalStringValue()) {
			// Case 0 falls through to the baseline cases only for lengths and percentages.
			case 0:
				// only lengths and percentages are aligned like the baseline values
				if (!verticalAlignValue.isLengthOrPercentage()) {
					break;
				}
			case 363:
			case 364:
			case 365:
			case 366:
			case 368:
				offset = getBaseline() - baselineBox.getBaseline();
				break;
			case 161:
				offset = getHeightComputedValue().value - getContent().height;
				break;
			case 367:
				// For example, a height of 40 with content height 20 gives an offset of 10.
				offset = (getHeightComputedValue().value - getContent().height) / 2;
				break;
			default:
				break;
		}
		// A negative offset is clamped to 0, so the content is never moved up.
		return Math.max(offset, 0);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Hook methods
	// //////////////////////////////////////////////////////////////////////////

	/** Returns a copy of this Box (not copying children). */
	@Override
	public Box cloneBoxViewNode() {
		MarginTypeBox copy = new MarginTypeBox(getViewRoot(), marginType);
		copy.setParent(getParent());
		return copy;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Debugging
	// //////////////////////////////////////////////////////////////////////////

	/** Answers a customized string representation of this box. */
	@Override
	public String toString() {
		// The margin-type name is inserted at character 13 of the inherited text.
		return new StringBuffer(super.toString()).insert(13, "(" + getMarginTypeName() + ")").toString();
	}

}
