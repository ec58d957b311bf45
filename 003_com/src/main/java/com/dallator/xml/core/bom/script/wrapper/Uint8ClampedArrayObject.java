/*
 * Exposes a Uint8ClampedArray to scripts, so that indexed writes, reads and presence checks on the
 * script object go straight to the wrapped Java array.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.xml.replacedElements.canvas.g2d.Uint8ClampedArray;

public class Uint8ClampedArrayObject extends NativeJavaObjectExt {

	public Uint8ClampedArrayObject() {
	}
	
	public Uint8ClampedArrayObject(Scriptable scope, Object javaObject, Class<?> staticType,
			boolean isAdapter) {
		super(scope, javaObject, staticType, isAdapter);
	}

	public Uint8ClampedArrayObject(Scriptable scope, Object javaObject, Class<?> staticType) {
		super(scope, javaObject, staticType);
	}
	
	@Override
	public void put(int index, Scriptable scope, Object value) {
		int v = 0;
		try {
			// Rounds to the nearest integer, so 3.5 becomes 4. A non-Number value, including null,
			// throws here and leaves v at 0.
			v = (int) Math.round(((Number) value).doubleValue());
		} catch (Exception e) {
			// not a number; assume zero
		}
		((Uint8ClampedArray)javaObject).set(index, v);
	}
	
	@Override
	public Object get(int index, Scriptable scope) {
		return ((Uint8ClampedArray)javaObject).get(index);
	}
	
	@Override
	public boolean has(int index, Scriptable scope) {
		// Only indexes from 0 to length minus 1 count as present.
		return index > -1 && index < ((Uint8ClampedArray)javaObject).getLength();
	}
}
