/*
 * Presents a wrapped object to script as a collection with no entries. length is 0, every index
 * and every other name reads as undefined, and item and namedItem are functions that always return
 * undefined. Only those three names are reported as present.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.Undefined;

public class EmptyNamedArrayObject extends NativeJavaObjectExt {

	public static final class EmptyNamedArray {
	}

	public EmptyNamedArrayObject() {
	}

	public EmptyNamedArrayObject(Scriptable scope, Object javaObject, Class<?> staticType) {
		super(scope, javaObject, staticType);
	}

	public EmptyNamedArrayObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
		super(scope, javaObject, staticType, isAdapter);
	}

	@Override
	public Object get(int index, Scriptable start) {
		return Undefined.instance;
	}

	@Override
	public Object get(String name, Scriptable start) {
		if (name.equals("length")) {
			return 0;
		}
		else if (name.equals("item") || name.equals("namedItem")) {
			// A fresh function object is created on every read, so two reads of item do not give
			// the same object.
			return new BaseFunction() {
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					return Undefined.instance;
				}
			};
		}
		else {
			return Undefined.instance;
		}
	}

	@Override
	public boolean has(int index, Scriptable start) {
		// No index is ever present, which matches the length of 0.
		return false;
	}

	@Override
	public boolean has(String name, Scriptable start) {
		return name.equals("length") || name.equals("item") || name.equals("namedItem");
	}

}
