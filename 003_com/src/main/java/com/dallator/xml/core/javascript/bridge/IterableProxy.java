/*
 * Lets scripts iterate a wrapped Java Iterable, for example with for...of, on top of the normal
 * HostObjectProxy member access. Elements pass through the bridge, and map entries become
 * two-element script arrays.
 */
package com.dallator.xml.core.javascript.bridge;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.graalvm.polyglot.proxy.ProxyIterable;
import com.dallator.graalvm.polyglot.proxy.ProxyIterator;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IterableProxy extends HostObjectProxy implements ProxyIterable 
{

	public IterableProxy(Iterable<?> iterable, HashMap<String, PropertyAccessor> properties, 
	                     Object proto, ObjectBridge converter)
	{
		super(iterable, properties, proto, converter);
	}

	@Override
   public Object getIterator() {
		// A new Java iterator is created for each call, so separate loops do not share position.
		final Iterator<?> iterator = ((Iterable<?>)target).iterator();
		return new ProxyIterator() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public Object getNext() {
				Object value = iterator.next();
				return value instanceof Map.Entry ? createIterableValue(value) : bridge.toJs(value);
			}
		};
	}

	private Value createIterableValue(Object value) {
      Map.Entry<?,?> entry = (Map.Entry<?,?>)value;
      Value arrayLike = bridge.newArray();
      // Key at index 0 and value at index 1 give the [key, value] pairs that script code iterating
      // a Map expects.
      arrayLike.setArrayElement(0, bridge.toJs(entry.getKey()));
      arrayLike.setArrayElement(1, bridge.toJs(entry.getValue()));
      return arrayLike;
   }

}
