/*
 * Exposes a select element's options to script as indexed and named entries. select[1] is
 * options.item(1) and select.foo is options.namedItem("foo"), each wrapped for script.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLSelectElement;

/**
 * Extends NativeJavaObjectExt directly rather than HTMLElementObject, so the getAttribute and
 * upper-casing adjustments do not apply to select elements.
 */
public class HTMLSelectElementObject extends NativeJavaObjectExt {

	public HTMLSelectElementObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
		super(scope, javaObject, staticType, isAdapter);
	}

	public HTMLSelectElementObject(Scriptable scope, Object javaObject, Class<?> staticType) {
		super(scope, javaObject, staticType);
	}

	public HTMLSelectElementObject() {
	}

	@Override
	public Object get(int index, Scriptable start) {
		HTMLSelectElement e = (HTMLSelectElement) javaObject;
		HTMLCollection collection = e.getOptions();
		Node node;
		// An out-of-range index gives null, so the read falls back to dynamic fields and then to
		// an item function on the select itself.
		if ((node = collection.item(index)) != null) {
			return Context.javaToJS(node, this);
		}
		return super.get(index, start);
	}

	@Override
	public Object get(String name, Scriptable start) {
		HTMLSelectElement e = (HTMLSelectElement) javaObject;
		HTMLCollection collection = e.getOptions();
		Node node;
		// A matching option's name or id takes precedence over the select's own members of the
		// same name.
		if ((node = collection.namedItem(name)) != null) {
			return Context.javaToJS(node, this);
		}
		return super.get(name, start);
	}

}
