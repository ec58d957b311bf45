package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.xml.core.bom.StorageImpl;

public class StorageObject extends NativeJavaObjectExt {
	
	
	public StorageObject() {
		super();
	}
	
	public StorageObject(Scriptable scope, Object java, Class<?> staticType, boolean isAdapter) {
		super(scope, java, staticType, isAdapter);
	}
	
	public StorageObject(Scriptable scope, Object java, Class<?> staticType) {
		super(scope, java, staticType);
	}
	
	/**
	 * Delegates to super implementation but
	 * returns items of the Java-Storage-Implementation as fallback
	 * if they are not present in the Object itself
	 */
	@Override
	public Object get(String name, Scriptable start) {
		Object result = super.get(name, start);
		// The storage is only consulted when the normal lookup gives null or undefined; NOT_FOUND
		// is left as it is.
		if (result == null || Undefined.instance == result) {
			String item = ((StorageImpl)javaObject).getItem(name);
			// Items are converted to script values, and missing items read as undefined.
			return item != null ? Context.javaToJS(item, this) : Undefined.instance;
		}
		return result;
	}
	
}
