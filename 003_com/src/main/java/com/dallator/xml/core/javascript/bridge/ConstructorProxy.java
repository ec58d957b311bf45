/*
 * Exposes a wrapped host object to scripts as an object that can also be called with new. Member
 * access comes from HostObjectProxy, while newInstance passes the script arguments unchanged to a
 * separate ProxyInstantiable.
 */
package com.dallator.xml.core.javascript.bridge;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.graalvm.polyglot.proxy.ProxyInstantiable;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;

import java.util.HashMap;

/**
 * {@link HostObjectProxy} that delegates instantiation to another
 * {@link ProxyInstantiable}.
 *
 */
public class ConstructorProxy extends HostObjectProxy implements ProxyInstantiable
{

	private final ProxyInstantiable delegate;
	
	public ConstructorProxy(Object target,
	                        HashMap<String, PropertyAccessor> properties,
	                        Object proto,
	                        ObjectBridge converter,
	                        ProxyInstantiable delegate)
	{
		super(target, properties, proto, converter);
		this.delegate = delegate;
	}

	@Override
	public Object newInstance(Value... arguments)
	{
		try
		{
			return delegate.newInstance(arguments);
		}
		catch (Exception x)
		{
			// Any exception from the delegate is handed to the bridge to be reported on the script
			// side; if that call returns normally, the method falls through to return null.
			bridge.throwAsJsError(x);
		}
		return null;
	}

	@Override
	public String toString()
	{
		// Returns fixed native-function text instead of the base class's "[object Name]" form, so
		// scripts print the constructor as a function.
		return "function Function() { [native code] }";
	}
		
}
