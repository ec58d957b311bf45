package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.xml.core.bom.script.JavaScriptContext;

/**
 * Base class for ScriptableObjects which may contain wrapped Java objects.
 * Provides access to the wrapping functionality of the JavaScriptContext
 */
public abstract class WrappingScriptableObject extends ScriptableObject {
	

	protected Object wrapObject(Object javaObject) {
		return wrapObject(javaObject, null);
	}
	
	/**
	 * Without a preferred prototype, this object is passed to the context's wrapIntoObject in its
	 * place.
	 */
	protected Object wrapObject(Object javaObject, Scriptable preferredPrototype) {
		return JavaScriptContext.getJavaScriptContext(this).wrapIntoObject(javaObject, preferredPrototype!=null?preferredPrototype:this);
	}

}
