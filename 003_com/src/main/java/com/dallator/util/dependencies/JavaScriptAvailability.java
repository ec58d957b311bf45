/*
 * Reports whether the polyglot Value type and the JavaScript language class can both be loaded;
 * any failure yields false.
 */
package com.dallator.util.dependencies;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.oracle.truffle.js.lang.JavaScriptLanguage;

class JavaScriptAvailability {

	public static boolean isAvailable() {
		try {
			Value.class.getCanonicalName();
			JavaScriptLanguage.class.getCanonicalName();
		} catch (LinkageError|Exception e) {
			return false;
		}
		return true;
	}

}
