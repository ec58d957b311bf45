/*
 * Presents a Java object to scripts as an object whose members come from a map of property
 * accessors, with a prototype searched for any key the map lacks. getMember resolves a key through
 * lookupMember and the prototype chain, then converts the result with the bridge. putMember writes
 * through existing accessors or adds value properties to the same map, and registers the proxy
 * with the bridge on its first structural change. toString builds an "[object Name]" string from
 * the wrapped object's type.
 */
package com.dallator.xml.core.javascript.bridge;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.graalvm.polyglot.proxy.ProxyArray;
import com.dallator.graalvm.polyglot.proxy.ProxyObject;
import com.dallator.util.CollectionUtils;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.bom.script.JsToString;
import com.dallator.xml.core.javascript.proxy.property.PropertyAccessor;
import com.dallator.xml.core.javascript.proxy.property.ValueProperty;
import com.dallator.xml.core.javascript.objects.Window;
import com.dallator.xml.core.javascript.objects.util.JsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.ranges.Range;

public class HostObjectProxy implements ProxyObject 
{
	private static final String PROTO_KEY = "__proto__";

	protected final Object target;
	/**
	 * Stored without copying, so keys added or removed here change the map the caller passed in.
	 */
	protected final HashMap<String, PropertyAccessor> properties;
	protected final ObjectBridge bridge;
	/**
	 * A dispatcher over this proxy's own toString, returned for the key "toString"; it stays null
	 * if the reflective lookup fails.
	 */
	private final OverloadDispatcher toStringFn;
	
	private Object proto = null;
	private List<String> memberKeysCache = null;
	/**
	 * Makes notifyChanged call registerProxy at most once per proxy.
	 */
	private boolean registered = false;

	public HostObjectProxy(Object target, HashMap<String, PropertyAccessor> properties, 
	                       Object proto, ObjectBridge converter)
	{	
		this.target = target;
		this.properties = properties;
		this.bridge = converter;

		// Provide toString() for all proxies
		OverloadDispatcher toStringFn = null;
		try
		{
			// getClass() picks up a subclass override, so ConstructorProxy or IteratorProxy text
			// is what scripts see.
			toStringFn = new OverloadDispatcher(Collections.singletonList(getClass().getMethod("toString")), 
					                        this, converter, false, null, null);
		}
		catch (Exception x)
		{}
		this.toStringFn = toStringFn;
		
		// Apply prototype
		if (proto != null)
			this.proto = proto;
		else
		{
			// An explicit proto argument wins; otherwise the "__proto__" accessor is read once
			// here, and later changes to that accessor are not picked up.
			PropertyAccessor pa = properties.get(PROTO_KEY);
			if (pa != null)
			{
				this.proto = pa.getValue();
			}
		}
	}
	
	@Override
   public final Object getMember(String key)
	{
		// toString is always available
		if (key.equals("toString"))
			return toStringFn;

		Object result = lookupMember(key);
		
		// A Window is replaced by its top-level object when it has one, before conversion.
		if (result instanceof Window)
		{
			if (((Window)result).getTopLevelObject() != null)
				result = ((Window)result).getTopLevelObject();
		}
		
		result = bridge.toJs(result);
		
		if (result instanceof Value)
		{
			Value resultVal = (Value)result;
			// For an executable result that exposes this marker member, the proxy is written into
			// it on every read.
			if (resultVal.canExecute() && resultVal.hasMembers() && resultVal.hasMember("roNativeFunctionWrapperFallbackThis"))
				resultVal.putMember("roNativeFunctionWrapperFallbackThis", this);
		}
		
		return result;
	}
	
	protected Object lookupMember(String key)
	{		
		// Return prototype if looked up. Otherwise resolve prototype chain.
		boolean isProto = PROTO_KEY.equals(key);
		if (isProto)
			return proto;

		// If this object doesn't have the member, try its prototype.
		PropertyAccessor accessor = properties.get(key);
		if (accessor == null && !isProto)
		{
			if (proto instanceof HostObjectProxy)
			{
				// A HostObjectProxy prototype is searched with lookupMember, not getMember, so
				// conversion happens only once, in the outermost getMember.
				return ((HostObjectProxy)proto).lookupMember(key);
			}
			else if (proto instanceof ProxyObject)
			{
				return ((ProxyObject)proto).getMember(key);
			}
			else if (proto instanceof Value)
			{
				return ((Value)proto).getMember(key);
			}
		}

		// A key absent here, with no prototype of a searchable type, yields bridge.newObject()
		// rather than null.
		return accessor != null ? accessor.getValue() : bridge.newObject();
	}
	
	@Override
	public Object getMemberKeys()
	{
		if (memberKeysCache == null)
		{
			// List of keys from __proto__ plus our "fresh" properties.
			ArrayList<String> keys = collectProtoKeys();
			if (keys != null)
			{
				keys.addAll(properties.keySet());
				// When the prototype contributes keys, the merged list is rebuilt and sorted on
				// every call and never stored in memberKeysCache.
				return CollectionUtils.sortList(keys);
			}
			else
				memberKeysCache = CollectionUtils.sortedCopy(properties.keySet());
		}
		
		return memberKeysCache;
	}
	
	private ArrayList<String> collectProtoKeys()
	{
		ArrayList<String> keys = null;
		// Returns null when proto is neither a ProxyObject nor a Value; getMemberKeys takes that
		// as "own keys only". Prototype keys in other forms than Iterable, String[] or ProxyArray
		// leave the list empty.
		if (proto instanceof ProxyObject)
		{
			keys = new ArrayList<>(128);
			Object protoKeys = ((ProxyObject)proto).getMemberKeys();
			if (protoKeys instanceof Iterable<?>)
			{
				for (Object key : (Iterable<?>)protoKeys)
					keys.add(String.valueOf(key));
			}
			else if (protoKeys instanceof String[])
				keys.addAll(Arrays.asList((String[])protoKeys));
			else if (protoKeys instanceof ProxyArray)
			{
				for (int i = 0; i < ((ProxyArray)protoKeys).getSize(); i++)
					keys.add(String.valueOf(((ProxyArray)protoKeys).get(i)));
			}
		}
		else if (proto instanceof Value)
		{
			keys = new ArrayList<>(128);
			Set<String> protoKeys = ((Value)proto).getMemberKeys();
			if (protoKeys != null)
				keys.addAll(protoKeys);
		}
		return keys;
	}
	
	@Override
	public boolean hasMember(String key)
	{
		// Checks __proto__, then own properties, then the always-present toString, then the
		// prototype.
		if (PROTO_KEY.equals(key))
			return proto != null;
		else if (properties.containsKey(key))
			return true;
		else if ("toString".equals(key))
			return true;	// live object always has toString
		else if (proto instanceof ProxyObject)
			return ((ProxyObject)proto).hasMember(key);
		else if (proto instanceof Value)
			return ((Value)proto).hasMember(key);
		else
			return false;
	}

	@Override
	public void putMember(String key, Value value)
	{
	   if (PROTO_KEY.equals(key))
		{
			// Changing the prototype clears the key cache. Execution then continues, so
			// "__proto__" is also stored in properties like any other key.
			if (!Objects.equals(proto, value))
			{
				memberKeysCache = null;
				notifyChanged();
			}
			proto = value;
		}
		
		PropertyAccessor accessor = properties.get(key);
		// Writing through an existing accessor leaves the key set unchanged, so the cache is kept.
		if (accessor != null)
			accessor.setValue(value);
		else
		{
			properties.put(key, new ValueProperty(value));
			memberKeysCache = null;
			notifyChanged();
		}
	}

	private void notifyChanged()
	{
		if (!registered)
		{
			registered = true;
			bridge.registerProxy(this);
		}
	}
	
	@Override
	public boolean removeMember(String key)
	{	
		// Reports success but keeps both the prototype and any "__proto__" entry.
		if (PROTO_KEY.equals(key))
		{
			// A DOM object always has a prototype
			return true;
		}
		if (properties.containsKey(key))
		{
			properties.remove(key);
			memberKeysCache = null;
			return true;
		}
		else
			return false;
	}
	
	@Override
	public String toString()
	{
		// Range targets and classes annotated with JsToString use their own toString text.
		if (target instanceof Range
		|| target.getClass().getAnnotation(JsToString.class) != null)
			return target.toString();

		String nodeName = JsUtil.determineDefiniteClassName(target);
		Class<?> ctor = null;
		if (TextUtils.isEmpty((CharSequence)nodeName))
		{
			// A Class target is inspected itself; otherwise the runtime class of the target is
			// used.
			ctor = target instanceof Class ? (Class<?>)target : target.getClass();
			// Maybe we can find some interface for the class, e.g. for Window
			try
			{
				nodeName = JsUtil.getProtoInterfaceName(ctor);
			}
			catch (Exception x)
			{}
		}
		if (TextUtils.isEmpty((CharSequence)nodeName))
		{
			// If the user has not overwritten toString(), use the Java class name
			try
			{
				// ctor is set here, because nodeName was already empty at the previous check. The
				// Java class name is used only when toString is not overridden; otherwise
				// target.toString() is used below.
				if (ctor.getMethod("toString").getDeclaringClass().equals(Object.class))
					nodeName = JsUtil.determineSimpleClassName(target);
			}
			catch (Exception x)
			{}
		}
		// A resolved name N gives "[object N]".
		nodeName = !TextUtils.isEmpty((CharSequence)nodeName) ? "[object " + nodeName + "]" : target.toString();
		return nodeName;
	}
	
	/**
	 * Returns the wrapped object.
	 * @return The wrapped object.
	 */
	/* package */ Object unwrap()
	{
		return target;
	}
	
}
