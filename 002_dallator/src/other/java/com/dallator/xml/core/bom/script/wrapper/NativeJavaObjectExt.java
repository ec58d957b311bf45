/*
 * Base wrapper that gives Java objects exposed to script more JavaScript-like behaviour.
 * Properties the Java object lacks are stored as dynamic fields in the JavaScriptContext found for
 * this wrapper. Reads check those fields before the Java members, and index reads fall back to
 * calling the object's item function. Deletes store undefined, and string conversions shorten
 * default identity strings to a simple class name. Subclasses refine reads by overriding get and
 * the protected field hooks.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeJavaObject;
import com.dallator.mozilla.javascript.RhinoException;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.xml.core.bom.script.JavaScriptContext;

public class NativeJavaObjectExt extends NativeJavaObject {

	public NativeJavaObjectExt(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
		super(scope, javaObject, staticType, isAdapter);
	}

	public NativeJavaObjectExt(Scriptable scope, Object javaObject, Class<?> staticType) {
		super(scope, javaObject, staticType);
	}

	public NativeJavaObjectExt() {
	}

	@Override
	public String toString() {
		return simplifyClassName(unwrap().toString());
	}

	@Override
	public Object getDefaultValue(Class<?> hint) {
		Object result = super.getDefaultValue(hint);
		if (result instanceof String) {
			result = simplifyClassName((String) result);
		}
		return result;
	}

    /**
     * Makes it such as "com.dallator.xml.core.model.javascript.dom.xhtml.DocumentObject@38b11d4b" becomes
     * simple "Document"; in case the string is not recognized, returns the original string
     *
     * @param className the string to simplify
     * @return the simplified string
     */
	private String simplifyClassName(String className) {
		// For example, "x.y.HTMLElementObject@ff": ff parses as hex, the text between the last dot
		// and the @ is HTMLElementObject, and stripping the Object suffix leaves HTMLElement.
		int i = className.lastIndexOf('@');
		if (i > -1) {
			String allegedNumber = className.substring(i);
			try {
				Integer.parseInt(className.substring(i + 1), 16);
				String result = className.substring(className.lastIndexOf('.') + 1, i);

				// strip common suffices:
				if (result.length() > 5 && result.endsWith("Impl")) {
					result = result.substring(0, result.length() - 4);
				}
				if (result.length() > 8 && result.endsWith("Wrapper")) {
					result = result.substring(0, result.length() - 7);
				}
				if(result.length() > 7 && result.endsWith("Object")) {
					result = result.substring(0, result.length() - 6);
				}
				return result;
			}
			catch (NumberFormatException nfe) {
				// Leave the original string.
			}
		}
		return className;
	}

	// Properties that the wrapped Java object does not provide are stored as dynamic fields
	// in the JavaScriptContext.

	@Override
	public void put(int index, Scriptable start, Object value) {
		// Index writes never reach the Java object. They go to the dynamic field store through a
		// hook that subclasses can override.
		putIndexField(index, start, value);
	}

	protected void putIndexField(int index, Scriptable start, Object value) {
		setDynamicField(index, value);
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
			// NativeJavaObject's own lookup decides the case. A name it cannot resolve becomes a
			// dynamic field. A Java property whose write throws RhinoException is stored as a
			// dynamic field instead, which then shadows it because get checks dynamic fields
			// first.
			if (super.get(name, start) == UniqueTag.NOT_FOUND) {
			putNamedField(name, start, value);
		}
		else {
			try {
				super.put(name, start, value);
				return;
			}
			catch (RhinoException e) {
				putNamedField(name, start, value);
			}
		}
	}

	protected void putNamedField(String name, Scriptable start, Object value) {
		setDynamicField(name, value);
	}

	private void setDynamicField(Object index, Object value) {
		JavaScriptContext ctx = JavaScriptContext.getJavaScriptContext(this);
		// Without a JavaScriptContext for this wrapper, the write is dropped silently.
		if (ctx != null) {
			ctx.setDynamicField(index, this, value);
		}
	}

	@Override
	public Object get(int index, Scriptable start) {
		// A null start is replaced by this wrapper only for the field hook. The item fallback
		// still receives the original start.
		Object res = getIndexField(index, resolveScope(start));
		// Undefined.instance marks an unset slot, so a stored undefined, which delete writes,
		// looks the same as one never set.
		if (res != Undefined.instance) {
			return res;
		}
		else {
			// If nothing had been put there, try the object's item() function.
			Object f;
			// For example, list[2] with no stored value runs list.item(2) through the context. A
			// null result becomes undefined, and any exception from the call is swallowed, which
			// also gives undefined.
			if ((f = super.get("item", start)) instanceof Function) {
				try {
					JavaScriptContext ctx = JavaScriptContext.getJavaScriptContext(this);
					res = ctx.execute((Function) f, start, new Object[] { Integer.valueOf(index) });
					return res == null ? Undefined.instance : res;
				}
				catch (Exception e) {
				}
			}
		}
		return Undefined.instance;
	}

	protected Object getIndexField(int index, Scriptable start) {
		return getDynamicField(index);
	}

	@Override
	public Object get(String name, Scriptable start) {
		// Dynamic fields shadow the Java object's members of the same name.
		Object res = getNamedField(name, resolveScope(start));
		if (res != Undefined.instance) {
			return res;
		}
		return super.get(name, start);
	}

	protected Object getNamedField(String name, Scriptable start) {
		return getDynamicField(name);
	}

	private Object getDynamicField(Object index) {
		JavaScriptContext ctx = JavaScriptContext.getJavaScriptContext(this);
		if (ctx != null) {
			return ctx.getDynamicField(index, this);
		}
		else {
			return Undefined.instance;
		}
	}

	@Override
	public boolean has(int index, Scriptable start) {
		// A miss gives Undefined.instance rather than null, so every index counts as present
		// unless the read returns null, for example a stored null.
		return get(index, start) != null || super.has(index, start);
	}

	@Override
	public boolean has(String name, Scriptable start) {
		// A name also counts as present when its read gives anything other than NOT_FOUND,
		// including a dynamic field that holds undefined.
		return super.has(name, start) || get(name, start) != UniqueTag.NOT_FOUND;
	}

	@Override
	public void delete(int index) {
		// Storing undefined makes the slot read as unset again, so the next read goes back to the
		// item fallback.
		put(index, null, Undefined.instance);
	}

	@Override
	public void delete(String name) {
		// A name without a Java member gets undefined stored in its dynamic field. A name with a
		// Java member goes through the normal write path with undefined as the value.
		put(name, null, Undefined.instance);
	}

	private Scriptable resolveScope(Scriptable start) {
		if (start != null) {
			return start;
		}
		else {
			return this;
		}
	}

}
