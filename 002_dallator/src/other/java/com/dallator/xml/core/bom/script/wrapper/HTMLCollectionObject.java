/*
 * Lets script index an HTMLCollection like an array and read its members by name. collection[0]
 * returns item(0) and collection.foo returns namedItem("foo"), each wrapped for script.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

public class HTMLCollectionObject extends NativeJavaObjectExt {

	public HTMLCollectionObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
		super(scope, javaObject, staticType, isAdapter);
	}

	public HTMLCollectionObject(Scriptable scope, Object javaObject, Class<?> staticType) {
		super(scope, javaObject, staticType);
	}

	public HTMLCollectionObject() {
	}

	@Override
	public Object get(int index, Scriptable start) {
		HTMLCollection collection = (HTMLCollection) javaObject;
		Node node;
		// An index past the end gives null from item, so the read falls back to the inherited
		// lookup: dynamic fields first, then the collection's item function.
		if ((node = collection.item(index)) != null) {
			return Context.javaToJS(node, this);
		}
		return super.get(index, start);
	}

	@Override
	public Object get(String name, Scriptable start) {
		HTMLCollection collection = (HTMLCollection) javaObject;
		Node node;
		// A matching element takes precedence over the collection's own Java members, so an
		// element named "length" would shadow the length property.
		if ((node = collection.namedItem(name)) != null) {
			return Context.javaToJS(node, this);
		}
		return super.get(name, start);
	}

}
