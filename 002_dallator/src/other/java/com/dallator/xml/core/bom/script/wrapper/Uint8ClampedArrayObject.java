/*
 * Maps script index reads and writes directly onto a Uint8ClampedArray, bypassing the dynamic
 * field store. Only indexes from 0 to length minus one are reported as present.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.dom.html.canvas.g2d.Uint8ClampedArray;
import com.dallator.mozilla.javascript.Scriptable;

public class Uint8ClampedArrayObject extends NativeJavaObjectExt {
	
	public Uint8ClampedArrayObject() {
	}
	
	public Uint8ClampedArrayObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
		super(scope, javaObject, staticType, isAdapter);
	}

	public Uint8ClampedArrayObject(Scriptable scope, Object javaObject, Class<?> staticType) {
		super(scope, javaObject, staticType);
	}
	
	@Override
	public void put(int index, Scriptable start, Object value) {
		int intValue = 0;
		try {
			// Numbers are rounded half up, so 2.5 gives 3 and -2.5 gives -2. A non-number fails
			// the cast and writes 0, and NaN also rounds to 0.
			intValue = (int) Math.round(((Number) value).doubleValue());
		}
		catch (Exception e) {
		}
		((Uint8ClampedArray) javaObject).set(index, intValue);
	}
	
	@Override
	public Object get(int index, Scriptable start) {
		// The array's get is called even for indexes that has reports as absent.
		return ((Uint8ClampedArray) javaObject).get(index);
	}
	
	@Override
	public boolean has(int index, Scriptable start) {
		return index > -1 && index < ((Uint8ClampedArray) javaObject).getLength();
	}
	
}
