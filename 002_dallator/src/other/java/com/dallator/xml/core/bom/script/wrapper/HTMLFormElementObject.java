/*
 * Lets script reach a form's controls as properties by name. form.email returns the element that
 * the form's elements collection finds under "email", wrapped for script.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLFormElement;

public class HTMLFormElementObject extends HTMLElementObject {

	public HTMLFormElementObject() {
	}

	public HTMLFormElementObject(Scriptable scope, Object javaObject, Class<?> staticType) {
		super(scope, javaObject, staticType);
	}

	public HTMLFormElementObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
		super(scope, javaObject, staticType, isAdapter);
	}

	@Override
	public Object get(String name, Scriptable start) {
		// This check runs before any inherited lookup, so a control's name hides the form's own
		// properties, including getAttribute and nodeName.
		Node res = ((HTMLFormElement) javaObject).getElements().namedItem(name);
		if (res != null) {
			return Context.javaToJS(res, start);
		}
		return super.get(name, start);
	}

}
