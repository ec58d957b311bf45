/*
 * Expands a barcode shorthand into three longhand slots: a content item, a type value and a fixed
 * barcode keyword. setInitialValues decides which end of the item list holds the content, and
 * flags the context invalid when no split applies. serialize does the reverse, rebuilding "content
 * type" from the longhand strings. It only does so when the replaced-element longhand reads
 * exactly "barcode".
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;

import java.util.Map;

public class BarcodeShorthand extends ShorthandProperty {

	public BarcodeShorthand() {
		super(CssProperty.RO_BARCODE);
	}

	@Override
	void setInitialValues(ShorthandRegistry.ShorthandContext shadowContext) {
		CssValueExt barcodeValue = shadowContext.value;
		CssValueExt content = null;
		CssValueExt barcodeType = null;
		// Only lists of 2 to 4 items are split; a single value or five or more items leave content
		// null and the value is rejected below.
		if (barcodeValue.getItemCount() > 1) {
			switch (barcodeValue.getItemCount()) {
			case 2:
				// The content sits at one end of the list: if the first item is a string, auto or
				// a URI it is the content and the rest is the type; otherwise the last item is the
				// content. For example "x" T1 gives content "x", type T1, while T1 T2 "x" gives
				// content "x", type T1 T2.
				if (isBarcodeOperand(barcodeValue.getItemAt(0))) {
					content = barcodeValue.getItemAt(0);
					barcodeType = barcodeValue.getItemAt(1);
				} else {
					content = barcodeValue.getItemAt(1);
					barcodeType = barcodeValue.getItemAt(0);
				}
				break;
			case 3:
				if (isBarcodeOperand(barcodeValue.getItemAt(0))) {
					content = barcodeValue.getItemAt(0);
					// Two or more type items are packed into a single list value built for the
					// type longhand, so values[1] always holds one value.
					barcodeType = shadowContext.factory.createValueList(new CssValueExt[] {
							barcodeValue.getItemAt(1), barcodeValue.getItemAt(2) }, false,
							shadowContext.longhands[1]);
				} else {
					content = barcodeValue.getItemAt(2);
					barcodeType = shadowContext.factory.createValueList(new CssValueExt[] {
							barcodeValue.getItemAt(0), barcodeValue.getItemAt(1) }, false,
							shadowContext.longhands[1]);
				}
				break;
			case 4:
				if (isBarcodeOperand(barcodeValue.getItemAt(0))) {
					content = barcodeValue.getItemAt(0);
					barcodeType = shadowContext.factory.createValueList(new CssValueExt[] {
							barcodeValue.getItemAt(1), barcodeValue.getItemAt(2),
							barcodeValue.getItemAt(3) }, false, shadowContext.longhands[1]);
				} else {
					content = barcodeValue.getItemAt(3);
					barcodeType = shadowContext.factory.createValueList(new CssValueExt[] {
							barcodeValue.getItemAt(0), barcodeValue.getItemAt(1),
							barcodeValue.getItemAt(2) }, false, shadowContext.longhands[1]);
				}
				break;
			}
		}
		// Reached with nulls when the item count is outside 2..4; the registry then drops the
		// whole declaration.
		if (content == null || barcodeType == null) {
			shadowContext.markInvalid();
			return;
		}

		// The slots pair with context.longhands by index: content first, type second, and the
		// barcode keyword third.
		shadowContext.values[0] = shadowContext.factory.createValue(content,
				shadowContext.longhands[0]);
		shadowContext.values[1] = shadowContext.factory.createValue(barcodeType,
				shadowContext.longhands[1]);
		shadowContext.values[2] =
				shadowContext.factory.createIdent(CssKeyword.BARCODE);
	}

	/**
	 * A string, the auto keyword or a URI marks the content item; any other item is treated as
	 * part of the type.
	 */
	private boolean isBarcodeOperand(CssValueExt value) {
		return value.isString() || value.isIdentValue(CssKeyword.AUTO) || value.isURI();
	}

	@Override
	String serialize(Map<CssProperty, String> longhandValues) {
		StringBuilder result = new StringBuilder();
		// Returning null on any check tells the registry that no shorthand text can be built from
		// these longhands.
		if (!"barcode".equals(longhandValues.get(CssProperty.RO_REPLACEDELEMENT))) {
			return null;
		}
		String content = longhandValues.get(CssProperty.RO_BARCODE_CONTENT);
		if (content == null) {
			return null;
		}
		result.append(content);
		result.append(" ");
		String type = longhandValues.get(CssProperty.RO_BARCODE_TYPE);
		if (type == null) {
			return null;
		}
		result.append(type);
		return result.toString();
	}

}
