/*
 * Exposes a DOM NamedNodeMap to script so an entry can be read as a property by its name: map.id
 * returns the node that getNamedItem("id") finds, wrapped through Context.javaToJS.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NamedNodeMapObject extends NativeJavaObjectExt {

	public NamedNodeMapObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
		super(scope, javaObject, staticType, isAdapter);
	}

	public NamedNodeMapObject(Scriptable scope, Object javaObject, Class<?> staticType) {
		super(scope, javaObject, staticType);
	}

	public NamedNodeMapObject() {
	}

	@Override
	public Object get(String name, Scriptable start) {
		NamedNodeMap map = (NamedNodeMap) javaObject;
		Node node;
		if ((node = map.getNamedItem(name)) != null) {
			return Context.javaToJS(node, this);
		}
		// A name with no matching entry falls through to the dynamic fields and then to the map's
		// own Java members.
		return super.get(name, start);
	}

}
