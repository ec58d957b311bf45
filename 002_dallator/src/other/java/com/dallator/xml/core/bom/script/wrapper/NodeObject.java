/*
 * Base wrapper for DOM nodes that hides collection-like behaviour from script. Numeric indexes and
 * the names length and item always read as absent, even when the node's Java class has them. A
 * childNodes value whose unwrapped object is itself a Node is replaced by a wrapper that
 * implements only NodeList.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.xml.core.bom.script.JavaScriptContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeObject extends NativeJavaObjectExt {

	public NodeObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
		super(scope, javaObject, staticType, isAdapter);
	}

	public NodeObject(Scriptable scope, Object javaObject, Class<?> staticType) {
		super(scope, javaObject, staticType);
	}

	public NodeObject() {
	}

	@Override
	public Object get(int index, Scriptable start) {
		// This overrides the inherited item fallback, so node[0] never calls an item method.
		return UniqueTag.NOT_FOUND;
	}

	@Override
	public Object get(String name, Scriptable start) {
		if (name.equals("length") || name.equals("item")) {
			return UniqueTag.NOT_FOUND;
		}
		Object res = super.get(name, start);
		// childNodes that are also a Node are exposed as a plain NodeList
		if (name.equals("childNodes")) {
			Object originalY = JavaScriptContext.unwrap(res);
			if (originalY instanceof NodeList) {
				if (originalY instanceof Node) {
					res = new NodeListWrapper((NodeList) originalY);
					// A new wrapper is created on every read, so repeated reads of childNodes give
					// distinct objects in script.
					res = Context.javaToJS(res, start);
				}
			}
		}
		return res;
	}
	
	/**
	 * Delegates both methods unchanged and implements no other interface, so script cannot treat
	 * the list as a node.
	 */
	private static final class NodeListWrapper implements NodeList {
		
		private final NodeList nodeList;

		public NodeListWrapper(NodeList nodeList) {
			this.nodeList = nodeList;
		}

		@Override
		public Node item(int index) {
			return nodeList.item(index);
		}

		@Override
		public int getLength() {
			return nodeList.getLength();
		}
		
	}
}
