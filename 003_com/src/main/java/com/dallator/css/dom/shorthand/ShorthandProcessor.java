package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.StyleValueFactory;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.css.dom.support.InitialValues2;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Generic processor for shorthand properties. A shorthand processor expands shorthand values into their
 * longhands and serializes longhand values back to the shorthand.
 */
public abstract class ShorthandProcessor {

	private final CssProperty shorthand;

	ShorthandProcessor(CssProperty shorthand) {
		this.shorthand = shorthand;
	}

	public final CssProperty getShorthand() {
		return shorthand;
	}

	/**
	 * @return Longhands of the shorthand
	 */
	public abstract CssProperty[] getLonghands();

	/**
	 * Expand the shorthand value held by the context into its longhand values.
	 * 
	 * @param context Context holding the shorthand value and receiving the longhand values.
	 */
	protected abstract void applyValues(ShorthandContext context);

	/**
	 * Serialize longhand values to this shorthand.
	 * 
	 * @param values Map holding the potential component values for the shorthand.
	 * @return String result or <code>null</code>
	 */
	abstract String serialize(Map<CssProperty, String> values);

	/**
	 * Read explicit values set for underlying longhands.
	 * 
	 * @param shorthand Shorthand to read for
	 * @param decl      Style declaration to read from
	 * @return Value map holding the longhands that have a non-empty value
	 */
	protected Map<CssProperty, String> readDeclared(CssProperty shorthand, CSSStyleDeclaration decl) {
		// EnumMap iterates in enum declaration order. Longhands with an empty declared value are
		// left out, so callers see a missing key rather than an empty string. A shorthand without
		// a longhand list yields an empty map.
		Map<CssProperty, String> values = new EnumMap<CssProperty, String>(CssProperty.class);
		if (CssPropertyValidator.getShorthandLonghands(shorthand) != null) {
			for (CssProperty subProperty : CssPropertyValidator.getShorthandLonghands(shorthand)) {
				String v = decl.getPropertyValue(subProperty.toString());
				if (!v.isEmpty()) {
					values.put(subProperty, v);
				}
			}
		}
		return values;
	}

	@Override
	public String toString() {
		return "[" + getShorthand().toString() + " shorthand processor]";
	}

	/**
	 * Sets every longhand to its initial value, taken from the computed or the specified table
	 * depending on the context. Callers run this first and then overwrite only the parts that were
	 * given.
	 */
	static void applyInheritOrInitial(ShorthandContext context) {
		final int length = context.longhands.length;
		final boolean computed = context.isComputedStyle();
		for (int i = 0; i < length; i++) {
			context.values[i] = computed ? InitialValues2.getInitialValue(context.longhands[i]) : InitialValues2.forSpecifiedStyle(context.longhands[i]);
		}
	}

	static CssValueExt toValueList(List<CssValueExt> values, StyleValueFactory factory, CssProperty target) {
		return factory.createValueList(values.toArray(new CssValueExt[values.size()]), false, target);
	}

	/**
	 * Generic serialization routine.
	 * 
	 * @param processor    Underlying processor. Must not be <code>null</code>.
	 * @param value        Raw map of component values. Must not be <code>null</code>.
	 * @param dropKeywords Set to <code>true</code> to skip the check for a value common to all longhands.
	 * @param dropInitial  Set to <code>true</code> to skip values equal the <em>initial
	 *                     value</em> or <code>initial</code>
	 * @return Single string value holding the component values or <code>null</code> if a component value is
	 *         missing.
	 */
	static String serializeLonghands(ShorthandProcessor processor, Map<CssProperty, String> value, boolean dropKeywords, boolean dropInitial) {
		// check values, if all are equal, just return common value
		CssProperty[] properties = processor.getLonghands();
		StringBuilder sb = new StringBuilder();
		// With dropKeywords the common-value check starts disabled, so identical longhands are
		// written out in full instead of collapsing to one value.
		String common = dropKeywords ? null : value.get(properties[0]); // just skip common value check in this case
		String defaultValue = null;
		for (int i = 0; i < properties.length; i++) {
			CssProperty property = properties[i];
			String v = value.get(property);
			// should never happen as long all longhands are set
			if (v == null) {
				// A single missing longhand makes the shorthand unserializable, so null is
				// returned instead of partial text.
				return null;
			}
			// Once one longhand differs, common stays null for the rest of the loop.
			if (common != null && !common.equals(v)) {
				common = null;
			}

			// Initial values are omitted, but the first one is kept as a fallback. For example,
			// "auto 10px" with auto as the initial value gives "10px".
			if (dropInitial && (v.equals(property.getInitialValue()) || v.equals(CssKeyword.INITIAL.toString()))) {
				if (defaultValue == null) {
					// remember default value for shorthand output
					defaultValue = v;
				}
				continue;
				
			}
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(v);
		}
		// A shared value wins over the built string. Two longhands both "center" give "center".
		if (common != null) {
			return common;
		}

		// no derived shorthand, if all longhands are in their fallback value, return that fallback
		if (sb.length() == 0 && defaultValue != null) {
			return defaultValue;
		}
		return sb.toString();
	}


}
