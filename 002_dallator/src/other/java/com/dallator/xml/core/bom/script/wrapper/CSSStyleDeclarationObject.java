package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.util.StringUtil;

import org.w3c.dom.css.CSSStyleDeclaration;

public class CSSStyleDeclarationObject extends NativeJavaObjectExt {
	
	
	public CSSStyleDeclarationObject(Scriptable scope, Object java, Class<?> staticType, boolean isAdapter) {
		super(scope, java, staticType, isAdapter);
	}
	
	public CSSStyleDeclarationObject(Scriptable scope, Object java, Class<?> staticType) {
		super(scope, java, staticType);
	}
	
	public CSSStyleDeclarationObject() {
	}
	
	
	/**
	 * Get the value of a property.
	 * <p/>
	 * If the wrapper itself has no property with the given <code>name</code>, the value of the
	 * CSS property with that (camel-case or hyphenated) name is returned, if there is one.
	 *
	 * @param name  the property
	 * @param start the object in which the lookup began
	 * @return the value of the property (may be null), or NOT_FOUND
	 */
	@Override
	public Object get(String name, Scriptable start) {
		Object value = super.get(name, start);
		// Names starting with "__" never fall back to the CSS declaration, so internal lookups
		// stay on the wrapper.
		if (value == UniqueTag.NOT_FOUND && !name.startsWith("__")) {
			name = StringUtil.asString((Object) name);
			// convert to CSS style name
			name = toHyphenated(name);
			CSSStyleDeclaration obj = (CSSStyleDeclaration) javaObject;
			// read value from the style declaration
			value = obj.getPropertyValue(name);
			// A missing CSS value is reported as NOT_FOUND, so script sees undefined rather than
			// null.
			if (value == null) {
				value = UniqueTag.NOT_FOUND;
			}
		}
		return value;
	}
	
	/**
	 * Every assignment goes to the style declaration with empty priority, converted like reads,
	 * e.g. fontSize becomes font-size.
	 */
	@Override
	public void putSpecific(String name, Scriptable start, Object value) {
		CSSStyleDeclaration obj = (CSSStyleDeclaration) javaObject;
		// write value into the style declaration
		obj.setProperty(toHyphenated(StringUtil.asString((Object) name)), StringUtil.asString(value), "");
	}
	
	// convert camel-case names to hyphened names
	private static final String toHyphenated(String name) {
		// The builder is created lazily, so names without capitals return the same string
		// unchanged.
		StringBuilder convertedName = null;
		int start = 0;
		final char[] chars = name.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final char ch = chars[i];
			// A name that already contains a hyphen is treated as CSS syntax and never converted.
			if (ch == '-') {
				// Already in CSS style
				return name;
			} else if (Character.isUpperCase(ch)) {
				if (convertedName == null) {
					convertedName = new StringBuilder(name.length() * 2);
				}
				convertedName.append(name.substring(start, i)).append('-').append(Character.toLowerCase(ch));
				start = i + 1;
			}
		}
		if (convertedName != null) {
			convertedName.append(name.substring(start));
			name = convertedName.toString();
			// Vendor-prefixed names gain a leading hyphen, e.g. roFoo becomes ro-foo and then
			// -ro-foo.
			if (name.startsWith("ro-")) {
				return "-" + name;
			}
		}
		return name;
	}
	
	@Override
	protected String toDisplayString() {
		return "[object CSSStyleDeclaration]";
	}
	
	
}
