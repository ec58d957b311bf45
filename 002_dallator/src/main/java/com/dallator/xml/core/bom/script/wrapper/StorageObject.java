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
		// The storage is only consulted when the normal lookup gives null, undefined or
		// NOT_FOUND.
		if (result == null || Undefined.instance == result || Scriptable.NOT_FOUND == result) {
			String item = ((StorageImpl)javaObject).getItem(name);
			// Items are converted to script values; a missing item stays NOT_FOUND, so "in" and the
			// prototype chain still work, or else reads as undefined.
			return item != null ? Context.javaToJS(item, this) : Scriptable.NOT_FOUND == result ? result : Undefined.instance;
		}
		return result;
	}
	
}
