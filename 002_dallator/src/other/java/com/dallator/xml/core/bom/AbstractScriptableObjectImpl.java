/*
 * Base for Java objects exposed to scripts. Each holds its Context, its script-side wrapper and
 * its scope's JavaScriptContext, and names itself after its runtime class for getClassName and
 * both toString methods.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.xml.core.bom.script.JavaScriptContext;

public abstract class AbstractScriptableObjectImpl extends ScriptableObject {

	/**
	 * Sets the parent scope before wrapping. The wrap factory's result is kept as thisScriptable,
	 * and the scope's JavaScriptContext is looked up last. Returns obj itself, not the wrapper.
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr, AbstractScriptableObjectImpl obj) {
		obj.setContext(cx);
		obj.setParentScope(ctorObj.getParentScope());
		Scriptable scriptable = (Scriptable) cx.getWrapFactory().wrap(cx, ctorObj.getParentScope(), obj, null);
		obj.setThisScriptable(scriptable);
		obj.setJsContext(JavaScriptContext.getJavaScriptContext(ctorObj.getParentScope()));
		return obj;
	}

	protected Context context;
	protected Scriptable thisScriptable;
	protected JavaScriptContext jsContext;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Scriptable getThisScriptable() {
		return thisScriptable;
	}

	public void setThisScriptable(Scriptable thisScriptable) {
		this.thisScriptable = thisScriptable;
	}

	public JavaScriptContext getJsContext() {
		return jsContext;
	}

	public void setJsContext(JavaScriptContext jsContext) {
		this.jsContext = jsContext;
	}

	@Override
	public String getClassName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public String toString() {
		return getClassName();
	}

	public String jsFunction_toString() {
		return getClassName();
	}
}
