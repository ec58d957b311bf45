/*
 * Models a floated block box. Each style update reads the CSS float value into a side code, and
 * the isFloated, isFloatedLeft and isFloatedRight queries compare against that code. A layout step
 * can record the line box that holds the float. computeFloatWidth lays the box out through the
 * view root's toolkit when its layout state isn't NORMAL, then returns the margin box width.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox.BoxType;

import org.w3c.dom.Node;

public class FloatBox extends BlockBoxView {

	// float side codes: 1 = none, 164 = left, 166 = right
	private short floatSide = 1;
	private LineBox floatContainer = null;

	public FloatBox(final Node ownerNode,
			final ViewRoot viewRoot,
			final PseudoClassCombination attributes) {
		super(ownerNode, viewRoot, attributes);
	}

	public short getFloatSide(final boolean isRTL) {
		return this.floatSide;
	}

	public boolean isFloated(final boolean isRTL) {
		return this.getFloatSide(isRTL) != 1;
	}

	public boolean isFloatedRight(final boolean isRTL) {
		return this.getFloatSide(isRTL) == 166;
	}

	public boolean isFloatedLeft(final boolean isRTL) {
		return this.getFloatSide(isRTL) == 164;
	}

	/**
	 * The side is reset to 1 first, so a null value or an unlisted code leaves the box not
	 * floated. Codes 538 and 539 resolve to left or right depending on the RTL context; for
	 * example, 538 in an RTL context gives 164 and otherwise gives 166.
	 */
	private void resolveFloatSide(CSSValueImpl cssFloatValue) {
		this.floatSide = 1;
		if (cssFloatValue != null) {
			switch (cssFloatValue.getNumericalStringValue()) {
			case 166:
				this.floatSide = 166;
				break;
			case 164:
				this.floatSide = 164;
				break;
			case 538:
				this.floatSide = this.isRTLContext() ? (short) 164 : (short) 166;
				break;
			case 539:
				this.floatSide = this.isRTLContext() ? (short) 166 : (short) 164;
				break;
			}
		}
	}

	@Override
	public BoxType getBoxViewType() {
		return BoxType.FLOATED;
	}

	@Override
	public void invalidateInternal(final UpdateLevel updateLevel, final boolean inPlace) {
		super.invalidateInternal(updateLevel, inPlace);
	}

	@Override
	public void updateBoxStyle() {
		// The side code is refreshed from the FLOAT property on each style update, so the float
		// queries follow the latest computed style.
		resolveFloatSide(this.getCSSValue(CssProperty.FLOAT));
		super.updateBoxStyle();
	}

	public LineBox getFloatContainer() {
		return this.floatContainer;
	}

	public void setFloatContainer(final LineBox floatContainer) {
		this.floatContainer = floatContainer;
	}

	public float computeFloatWidth(final float maxContainerWidth) {
		// Layout runs only when the state isn't NORMAL, so a box that is already laid out returns
		// its current margin width without another layout pass.
		if (getLayoutState() != UpdateLevel.NORMAL) {
			this.getViewRoot().getBoxSizeToolkit().layoutBox(this);
		}
		return this.getMarginBoxWidth();
	}

}
