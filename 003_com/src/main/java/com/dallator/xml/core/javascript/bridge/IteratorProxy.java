/*
 * Exposes a Java Iterator to scripts both as an iterator and as an iterable, converting each
 * element with the bridge. Because getIterator returns the proxy itself, every loop over it
 * consumes the same underlying iterator.
 */
package com.dallator.xml.core.javascript.bridge;

import com.dallator.graalvm.polyglot.proxy.ProxyIterable;
import com.dallator.graalvm.polyglot.proxy.ProxyIterator;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class IteratorProxy extends HostObjectProxy implements ProxyIterator, ProxyIterable
{

	public IteratorProxy(Iterator<?> iterator, HashMap<String, PropertyAccessor> properties, Object proto, 
	                     ObjectBridge converter)
	{
		super(iterator, properties, proto, converter);
	}

	@Override
   public Object getIterator() {
		return this;
	}

	@Override
   public Object getNext() throws NoSuchElementException, UnsupportedOperationException
	{
		Iterator<?> iterator = (Iterator<?>)target;
		// On an exhausted iterator, next() throws NoSuchElementException, which is declared in the
		// signature.
		return bridge.toJs(iterator.next());
	}

	@Override
	public boolean hasNext()
	{
		Iterator<?> iterator = (Iterator<?>)target;
		return iterator.hasNext();
	}

	@Override
	public String toString()
	{
		// Fixed text, whatever the wrapped iterator's class.
		return "[object Iterator]";
	}

}
