/*
 * Presents a list-like Java object as a script array. The length comes from the "length" property
 * accessor, and elements come from a public item(int) method found by reflection once in the
 * constructor. Writes by index are ignored.
 */
package com.dallator.xml.core.javascript.bridge;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.graalvm.polyglot.proxy.ProxyArray;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class NodeListProxy extends HostObjectProxy implements ProxyArray
{
	private final Method itemMethod;
	
	public NodeListProxy(Object target, HashMap<String, PropertyAccessor> properties, Object proto, 
	                     ObjectBridge converter)
	{
		super(target, properties, proto, converter);
		
		itemMethod = findItemMethod(target.getClass());
	}

	@Override
	public Object get(long i)
	{
		// With length 3, indices 0 to 2 call item and 3 returns newObject(). When getSize yields
		// -1, every non-negative index fails the i >= -1 test.
		if (i < 0 || i >= getSize())
			return bridge.newObject();
		
		try
		{
			// The long index is narrowed to int for item; without an item method, or when the call
			// throws, newObject() is returned.
			if (itemMethod != null)
				return bridge.toJs(itemMethod.invoke(target, (int)i));
		}
		catch (Exception x)
		{}
		return bridge.newObject();
	}

	@Override
	public void set(long index, Value value)
	{}

	@Override
	public long getSize()
	{
		try
		{
			// A missing "length" accessor or a non-Integer value lands in the catch below.
			Integer len = (Integer)properties.get("length").getValue();
			return len;
		}
		catch (Exception x)
		{
			// don't report that we have an undefined length
			return -1;
		}
	}
	
	private Method findItemMethod(Class<?> sourceClass)
	{
		if (sourceClass == Object.class || sourceClass == null)
			return null;
		
		// Check superclass
		Method itemMethod = findItemMethod(sourceClass.getSuperclass());
		if (itemMethod != null)
			return itemMethod;
		
		// Check interfaces
		for (Class<?> intf : sourceClass.getInterfaces())
		{
			itemMethod = findItemMethod(intf);
			if (itemMethod != null)
				return itemMethod;
		}
		
		// Check methods of this class
		for (Method m : sourceClass.getDeclaredMethods())
			if (m.getParameterCount() == 1
					&& m.getParameterTypes()[0] == int.class
					&& Modifier.isPublic(m.getModifiers())
					&& m.getName().equals("item"))
				return m;
		
		return null;
	}
	
}
