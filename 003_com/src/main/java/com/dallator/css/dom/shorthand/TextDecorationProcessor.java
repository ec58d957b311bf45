/*
 * Sorts text-decoration items into four groups (line keywords, a style, a color and a thickness)
 * and rejects any repeat or unknown item. Each group found is written into its longhand slot.
 * serialize walks the longhands in order and leaves out parts at their usual defaults.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler for {@code text-decoration}.
 */
class TextDecorationProcessor extends ShorthandProperty {

	TextDecorationProcessor() {
		super(CssProperty.TEXT_DECORATION);
	}

	@Override
	public void setInitialValues(ShorthandContext context) {
		CssValueExt value = context.value;
		int count = value.getItemCount();
		// An empty value is invalid.
		if (count < 1) {
			context.markInvalid();
			return;
		}

		CssValueExt none = null; // none keyword goes to line longhand
		List<CssValueExt> lineList = null;
		Set<CssKeyword> lineSet = null;
		CssValueExt style = null;
		CssValueExt color = null;
		CssValueExt thickness = null;

		for (int i = 0; i < count; i++) {
			CssValueExt cur = context.factory.ensureValue(value.getItemAt(i));
			CssKeyword ident = cur.getIdentValue();
			// none must stand alone among line keywords. A second none, or none after a line
			// keyword, is invalid, and line keywords after none fail below.
			if (ident == CssKeyword.NONE) {
				if (none != null || lineList != null) {
					context.markInvalid();
					return;
				}
				none = cur;
				continue;
			}

			// The set catches repeats such as "underline underline", while the list keeps the
			// written order for the line longhand.
			if (ident == CssKeyword.UNDERLINE || ident == CssKeyword.OVERLINE || ident == CssKeyword.LINE_THROUGH
				|| ident == CssKeyword.BLINK || ident == CssKeyword.RO_NO_UNDERLINE || ident == CssKeyword.RO_NO_OVERLINE || ident == CssKeyword.RO_NO_LINE_THROUGH) {
				// line keywords
				if (none != null || lineSet != null && lineSet.contains(ident)) {
					context.markInvalid();
					return;
				}
				if (lineList == null) {
					lineList = new ArrayList<CssValueExt>();
					lineSet = EnumSet.noneOf(CssKeyword.class);
				}
				lineList.add(cur);
				lineSet.add(ident);
				continue;
			}

			// A second style keyword, as in "solid dashed", is invalid; color and thickness are
			// checked the same way below.
			if (ident == CssKeyword.SOLID || ident == CssKeyword.DOUBLE || ident == CssKeyword.DOTTED || ident == CssKeyword.DASHED) {
				// style keywords
				if (style != null) {
					context.markInvalid();
					return;
				}
				style = cur;
				continue;
			}

			if (cur.isColor()) {
				// colors
				if (color != null) {
					context.markInvalid();
					return;
				}
				color = cur;
				continue;
			}

			if (ident == CssKeyword.AUTO || ident == CssKeyword.FROM_FONT || cur.isLengthOrPercentage() || cur.isCalcFunction()) {
				// thickness
				if (thickness != null) {
					context.markInvalid();
					return;
				}
				thickness = cur;
				continue;
			}

			// An item that fits no group makes the whole value invalid.
			context.markInvalid();
			return;
		}

		// Slots 0 to 3 assume the longhands are ordered line, thickness, style, color. A group
		// absent from the value leaves its slot as the context already held it.
		if (none != null) {
			context.values[0] = context.factory.createValue(none, context.longhands[0]);
		} else if (lineList != null) {
			context.values[0] = toValueList(lineList, context.factory, context.longhands[0]);
		}
		if (thickness != null) {
			context.values[1] = context.factory.createValue(thickness, context.longhands[1]);
		}
		if (style != null) {
			context.values[2] = context.factory.createValue(style, context.longhands[2]);
		}
		if (color != null) {
			context.values[3] = context.factory.createValue(color, context.longhands[3]);
		}
	}

	/**
	 * Serialize longhand values to {@code text-decoration}.
	 */
	@Override
	String serialize(Map<CssProperty, String> value) {
		// E.g. underline, auto, solid and red serialize to "underline red".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < subProperties.length; i++) {
			String v = value.get(subProperties[i]);
			// should never happen as long all longhands are set
			if (v == null) {
				return null;
			}

			// we reduce shorthand output whenever no longhands differ from initial value
			switch (subProperties[i]) {
				case TEXT_DECORATION_LINE:
					if (v.equals(CssKeyword.NONE.toString())) {
						continue;
					}
					break;
				case TEXT_DECORATION_THICKNESS:
					if (v.equals(CssKeyword.AUTO.toString())) {
						continue;
					}
					break;
				case TEXT_DECORATION_STYLE:
					if (v.equals(CssKeyword.SOLID.toString())) {
						continue;
					}
					break;
				case TEXT_DECORATION_COLOR:
					// currentcolor is kept when nothing precedes it, so all-default longhands
					// (none, auto, solid, currentcolor) serialize to "currentcolor" rather than an
					// empty string.
					if (sb.length() > 0 && v.equals(CssKeyword.CURRENTCOLOR.toString())) {
						continue;
					}
					break;
				default:
			}
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(v);
		}
		return sb.toString();
	}
}
