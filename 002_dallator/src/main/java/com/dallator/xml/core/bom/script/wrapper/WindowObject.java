/*
 * Resolves script property reads on a wrapped WindowImpl. A name missing from the dynamic fields
 * and the Java members is looked up first in the top-level scope and then through WindowImpl.get.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.xml.core.bom.WindowImpl;

public class WindowObject extends NativeJavaObjectExt {

	public WindowObject() {
	}

	public WindowObject(Scriptable scope, Object javaObject, Class<?> staticType) {
		super(scope, javaObject, staticType);
	}

	public WindowObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
		super(scope, javaObject, staticType, isAdapter);
	}

	@Override
	public Object get(String name, Scriptable start) {
		Object res = super.get(name, start);
		if (res == UniqueTag.NOT_FOUND) {
			// Globals that scripts define live in the top-level scope, so window.foo sees a
			// variable declared as var foo.
			if (ScriptableObject.getTopLevelScope(this).has(name, start)) {
				return ScriptableObject.getTopLevelScope(this).get(name, start);
			}
			else {
				WindowImpl w = (WindowImpl) javaObject;
				// A null from WindowImpl.get is assigned to res, so the caller gets null rather
				// than NOT_FOUND.
				if ((res = w.get(name)) != null) {
					return Context.javaToJS(res, start);
				}
			}
		}
		return res;
	}

}
