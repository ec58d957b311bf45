/*
 * Script-callable functions, each bound at construction to one NativeJavaObjectExt, that ignore
 * the this they are called with. hasOwnPropertyFunction answers through the target's has, using
 * the string form of the first argument. toStringFunction returns the target's toString.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.util.ArrayUtil;

public class NativeJavaObjectFunctions {
	
	
	public static final String HAS_OWN_PROPERTY_NAME = "hasOwnProperty";
	public static final String TO_STRING_NAME = "toString";
	public static final String TO_LOCALE_STRING_NAME = "toLocaleString";
	
	
	public static class hasOwnPropertyFunction extends BaseFunction {
		
		private final NativeJavaObjectExt target;
		
		public hasOwnPropertyFunction(NativeJavaObjectExt target) {
			this.target = target;
		}
		
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// With no argument the answer is false instead of a lookup.
			if (ArrayUtil.isEmpty(args))
				return false;
			return target.has(args[0].toString(), scope);
		}
	}
	
	public static class toStringFunction extends BaseFunction {
		
		private final NativeJavaObjectExt target;
		
		public toStringFunction(NativeJavaObjectExt target) {
			this.target = target;
		}
		
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// Any arguments are ignored.
			return target.toString();
		}
	}
	
	
}
