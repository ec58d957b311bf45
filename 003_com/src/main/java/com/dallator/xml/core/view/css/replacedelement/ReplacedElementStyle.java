/*
 * Holds the replaced-element state of one block box: the object-fit code, the horizontal and
 * vertical object position, the break mode and the lazily created replaced element.
 * refreshFromStyle recomputes these from the box's CSS and then creates or updates the element.
 * reset releases the element and restores the positions.
 */
package com.dallator.xml.core.view.css.replacedelement;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.replacedElements.ReplacedElement;

public final class ReplacedElementStyle {

	public enum BreakMode {
		NONE,
		AVOID,
		AUTO;
	}

	private static final CssValue zeroLength = CssValue.HALF_PERCENT;

	private final BlockBox box;
	private ReplacedElement replacedElement;

	/**
	 * This initial code applies until refreshFromStyle first reads OBJECT_FIT.
	 */
	private short objectFit = 442;
	private CssValue horizontalPosition = zeroLength;
	private CssValue verticalPosition = zeroLength;

	/**
	 * This stays null until refreshFromStyle runs.
	 */
	private BreakMode breakMode;

	public ReplacedElementStyle(BlockBox box) {
		this.box = box;
	}

	public BlockBox getBox() {
		return box;
	}

	public ReplacedElement getReplacedElement() {
		return replacedElement;
	}

	/**
	 * Ensures that a {@link ReplacedElement} is attached to the box, creating it lazily on first call.
	 * 
	 * @return true if a replaced element is attached
	 */
	public boolean ensureReplacedElement() {
		if (replacedElement == null) {
			// When the toolkit returns null, the field stays null and the next call tries again.
			replacedElement = box.getViewRoot().getReplacedElementToolkit().createReplacedElement(box);
			if (replacedElement != null) {
				// The adapter is attached before init so that init can reach the box.
				replacedElement.setReplacedElementView(new ReplacedElementBoxAdapter(box));
				replacedElement.init();
			}
		}
		return replacedElement != null;
	}

	public void releaseReplacedElement() {
		if (replacedElement != null) {
			// Clearing the field after release lets the next ensureReplacedElement build a fresh
			// element.
			replacedElement.release();
			replacedElement = null;
		}
	}

	public short getObjectFit() {
		return objectFit;
	}

	public CssValue getHorizontalPosition() {
		return horizontalPosition;
	}

	public CssValue getVerticalPosition() {
		return verticalPosition;
	}

	private void applyObjectPosition() {
		CSSValueImpl value = box.getCSSValue(CssProperty.OBJECT_POSITION);
		// With a list of two or more items, the first sets the horizontal position and the second
		// the vertical one, and further items are ignored.
		if (value.isValueList() && value.getLength() > 1) {
			applyPosition((CSSValueImpl) value.item(0), false);
			applyPosition((CSSValueImpl) value.item(1), true);
		} else {
			// A single vertical keyword keeps the horizontal position at its default;
			// any other single value sets the horizontal position and resets the vertical one.
			switch (value.getNumericalStringValue()) {
			case 163:
			case 165:
				horizontalPosition = zeroLength;
				applyPosition(value, true);
				break;
			default:
				applyPosition(value, false);
				verticalPosition = zeroLength;
				break;
			}
		}
	}

	private void applyPosition(CSSValueImpl value, boolean vertical) {
		ViewRoot viewRoot = box.getViewRoot();
		if (value.isIdentifier()) {
			// Identifier codes 163 and 166 become 0%, 164 and 165 become 100%, and 167 becomes
			// 50%. Any other value goes to the length factory unchanged.
			switch (value.getNumericalStringValue()) {
			case 163:
			case 166:
				value = ComputedCSSStyleDeclarationStatics.VALUE_0PERCENT;
				break;
			case 164:
			case 165:
				value = ComputedCSSStyleDeclarationStatics.VALUE_100PERCENT;
				break;
			case 167:
				value = ComputedCSSStyleDeclarationStatics.VALUE_50PERCENT;
				break;
			}
		}
		if (vertical) {
			verticalPosition = viewRoot.getLengthFactory().createLength(value);
		} else {
			horizontalPosition = viewRoot.getLengthFactory().createLength(value);
		}
	}

	public BreakMode getBreakMode() {
		return breakMode;
	}

	private BreakMode computeBreakMode() {
		if (box.isBlockBoxView()) {
			BreakMode mode;
			// Only codes 334 and 2 can enable slicing, and any other code gives NONE.
			switch (box.getCSSNumericalStringValue(CssProperty.RO_OBJECT_SLICE)) {
			case 334:
				mode = BreakMode.AVOID;
				break;
			case 2:
				mode = BreakMode.AUTO;
				break;
			default:
				return BreakMode.NONE;
			}
			// The mode applies only when the pagination toolkit supports slicing for this box and
			// does not suppress it.
			if (box.getViewRoot().getPaginationToolkit().supportsObjectSlice(box) && !box.getViewRoot().getPaginationToolkit().suppressesObjectSlice(box)) {
				return mode;
			} else {
				return BreakMode.NONE;
			}
		} else {
			return BreakMode.NONE;
		}
	}

	public void refreshFromStyle() {
		// The style fields are set first, so an exception while creating or updating the element
		// is only logged and leaves them already updated.
		objectFit = box.getCSSNumericalStringValue(CssProperty.OBJECT_FIT);
		applyObjectPosition();
		breakMode = computeBreakMode();
		try {
			ensureReplacedElement();
			if (replacedElement != null) {
				replacedElement.updateStyle();
			}
		} catch (Exception ex) {
			box.logException(ex, "Unable to update style of replaced element");
		}
	}

	public void reset() {
		// objectFit and breakMode keep their values until the next refreshFromStyle.
		releaseReplacedElement();
		horizontalPosition = zeroLength;
		verticalPosition = zeroLength;
	}
}
