package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Scriptable;

/**
 * 
 * Differs from {@link NativeJavaObjectExt} in that it calls toString() on the wrapped Java-Object to generate the
 * display-string.
 */
public class PlainToStringObject extends NativeJavaObjectExt {

	public PlainToStringObject(Scriptable scope, Object java, Class<?> staticType, boolean isAdapter) {
		super(scope, java, staticType, isAdapter);
	}

	public PlainToStringObject(Scriptable scope, Object java, Class<?> staticType) {
		super(scope, java, staticType);
	}

	public PlainToStringObject() {
	}

	@Override
	protected String toDisplayString() {
		// Throws if the unwrapped object is null.
		return unwrap().toString();
	}
	
}
