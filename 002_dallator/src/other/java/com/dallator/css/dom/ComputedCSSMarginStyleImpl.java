/*
 * Computes the style of a margin box. Default text-align and vertical-align are chosen from the
 * margin type of the parent rule. addStyle copies the source's properties as NonOMProperty
 * objects.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.dom.util.Deduper;

import java.util.Iterator;

import org.w3c.dom.Node;

public class ComputedCSSMarginStyleImpl extends ComputedCSSStyleDeclaration implements CSSMarginStyle {
	private static final long serialVersionUID = 5638785662342518548L;

	public ComputedCSSMarginStyleImpl(AbstractCSSRule parentRule) {
		super(parentRule);
	}

	/**
	 * Applies the default text and vertical alignment that depend on the position of the margin box.
	 */
	@Override
	public void makeComputed(Node contextNode, ComputedCSSStyleDeclaration root, Deduper deduper) {
		if (isReadOnly()) {
			return;
		}
		CSSValueImpl val;
		// The parent rule must be a CSSMarginRuleImpl, and its margin name gives the type code.
		short marginType = CSSMarginRuleImpl.getMarginType(((CSSMarginRuleImpl) this.getParentRule()).margin);
		val = null;
		// text-align is set only while it still has its default value. Type codes not listed below
		// leave it unchanged.
		if (this.hasDefaultValue("text-align")) {
			switch (marginType) {
			case 383:
			case 385:
			case 388:
			case 395:
			case 397:
			case 400:
				val = ComputedCSSStyleDeclarationStatics.VALUE_LEFT;
				break;

			case 384:
			case 387:
			case 396:
			case 399:
				val = ComputedCSSStyleDeclarationStatics.VALUE_RIGHT;
				break;

			case 386:
			case 389:
			case 390:
			case 391:
			case 392:
			case 393:
			case 394:
			case 398:
				val = ComputedCSSStyleDeclarationStatics.VALUE_CENTER;
				break;
			}
			if (val != null) {
				setPropertyValue("text-align", val);
			}
		}
		// text-align is set before the superclass computation and vertical-align after it. A
		// vertical-align default is added only when no declaration of it exists at all.
		super.makeComputed(contextNode, root, deduper);
		if (this.getPropertyDeclarationRaw("vertical-align") == null) {
			val = null;
			switch (marginType) {
			case 389:
			case 392:
				val = CSSMarginRule.VALUE_TOP;
				break;
			case 391:
			case 394:
				val = CSSMarginRule.VALUE_BOTTOM;
				break;
			case 383:
			case 384:
			case 385:
			case 386:
			case 387:
			case 388:
			case 390:
			case 393:
			case 395:
			case 396:
			case 397:
			case 398:
			case 399:
			case 400:
				val = CSSMarginRule.VALUE_MIDDLE;
				break;
			default:
				break;
			}
			if (val != null) {
				setPropertyValue("vertical-align", val);
			}
		}
	}

	@Override
	public void addStyle(CSSStyleDeclarationImpl sd) {
		if (isReadOnly() || sd == null) {
			return;
		}

		Property prop;
		// Plain Property entries are turned into NonOMProperty. Any other entry must already be a
		// NonOMProperty, or the cast throws.
		for (Iterator it = sd.propertyMap.values().iterator(); it.hasNext();) {
			Object temp = it.next();
			if (temp instanceof Property) {
				prop = (Property)temp;
				addProperty(new NonOMProperty(prop));
			} else {
				addProperty((NonOMProperty) temp);
			}
		}
	}
}
