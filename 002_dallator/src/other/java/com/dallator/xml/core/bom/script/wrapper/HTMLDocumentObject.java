/*
 * Wraps an HTMLDocumentImpl for script and adjusts reads after the NodeObject lookup. A string
 * xmlVersion is replaced by null. Names that the wrapper cannot resolve are passed to
 * HTMLDocumentImpl.get, and a non-null result is wrapped for script.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;

public class HTMLDocumentObject extends NodeObject {

	public HTMLDocumentObject() {
	}

	public HTMLDocumentObject(Scriptable scope, Object javaObject, Class<?> staticType) {
		super(scope, javaObject, staticType);
	}

	public HTMLDocumentObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
		super(scope, javaObject, staticType, isAdapter);
	}

	@Override
	public Object get(final String name, Scriptable start) {
		Object res = super.get(name, start);
		if (res != UniqueTag.NOT_FOUND) {
			// xmlVersion is reported as null for HTML documents
			if (name.equals("xmlVersion") && res instanceof String) {
				return null;
			}
			else {
				return res;
			}
		}
		else {
			// This branch is reached only when every inherited lookup missed. A null from the
			// document keeps the result as NOT_FOUND, so the name stays absent.
			HTMLDocumentImpl w = (HTMLDocumentImpl) javaObject;
			if ((res = w.get(name)) != null) {
				return Context.javaToJS(res, start);
			}
			return UniqueTag.NOT_FOUND;
		}
	}
}
