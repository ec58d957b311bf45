/*
 * Builds, once per class, a PropertyMethodTable that maps property names to public instance
 * getter, setter and is-methods found by reflection, and records the class's property-change
 * listener add and remove methods. getPropertyMap is the only entry point. It looks the class up
 * under the class lock and calls buildPropertyMap only when the class is not yet stored, so two
 * threads asking for the same class get the same table.
 */
package com.dallator.util.beans;

import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

final class BeanInfoCache
{
	/**
	 * Keyed by Class. Entries are never removed, and every read and write happens inside the
	 * synchronized getPropertyMap.
	 */
	private final static HashMap cache = new HashMap();

	/**
	 * A null class yields null rather than an exception. Otherwise the first call builds and
	 * stores the table, and later calls return that same instance.
	 */
	public synchronized static PropertyMethodTable getPropertyMap (final Class beanClass)
	{
		if (beanClass != null)
		{
			PropertyMethodTable pmt = (PropertyMethodTable)cache.get(beanClass);

			if (pmt == null)
			{
				pmt = buildPropertyMap(beanClass);
				cache.put(beanClass, pmt);
			}

			return pmt;
		}
		else
			return null;
	}

	private static PropertyMethodTable buildPropertyMap (final Class beanClass)
	{
		PropertyMethodTable pmt = new PropertyMethodTable(beanClass);
		// getMethods lists public methods, including inherited ones, so Object.getClass also
		// matches the get rule below and yields a read property named class.
		final Method[] methods = beanClass.getMethods();

		for (int i = 0; i < methods.length; ++i)
		{
			Method aMethod = methods[i];

			final int modifiers = aMethod.getModifiers();

			if ((modifiers & Modifier.PUBLIC) != 0 && (modifiers & Modifier.STATIC) == 0)
			{
				final String name = aMethod.getName();

				if (name.startsWith("get"))
				{
					if (aMethod.getParameterTypes().length == 0)
					{
						// Lets later reflective calls through this Method pass access checks, for
						// example when the declaring class itself is not public.
						aMethod.setAccessible(true);
						// decapitalize lowers only the first letter, unless the first two letters
						// are both upper case: getName gives name, and getURL gives URL.
						pmt.addReadMethod(Introspector.decapitalize(name.substring(3)), aMethod, aMethod.getReturnType());
					}
				}
				else if (name.startsWith("set"))
				{
					if (aMethod.getReturnType() == Void.TYPE)
					{
						final Class[] parameterTypes = aMethod.getParameterTypes();

						if (parameterTypes.length == 1)
						{
							aMethod.setAccessible(true);
							pmt.addWriteMethod(Introspector.decapitalize(name.substring(3)), aMethod, parameterTypes[0]);
						}
					}
				}
				else if (name.startsWith("is"))
				{
					// Only the primitive boolean return type counts, so a method isOpen returning
					// Boolean is skipped.
					if (aMethod.getReturnType() == Boolean.TYPE && aMethod.getParameterTypes().length == 0)
					{
						aMethod.setAccessible(true);
						pmt.addReadMethod(Introspector.decapitalize(name.substring(2)), aMethod, aMethod.getReturnType());
					}
				}
				else if (name.equals("addPropertyChangeListener"))
				{
					if (aMethod.getReturnType() == Void.TYPE)
					{
						final Class[] parameterTypes = aMethod.getParameterTypes();

						switch (parameterTypes.length)
						{
							case 1:
								if (parameterTypes[0] == PropertyChangeListener.class)
								{
									aMethod.setAccessible(true);
									pmt.setReadMethod(aMethod);
								}
								break;

							case 2:
								if (parameterTypes[1] == PropertyChangeListener.class && parameterTypes[0] == String.class)
								{
									aMethod.setAccessible(true);
									pmt.setIndexedReadMethod(aMethod);
								}
								break;
						}
					}
				}
				else if (name.equals("removePropertyChangeListener"))
				{
					if (aMethod.getReturnType() == Void.TYPE)
					{
						final Class[] parameterTypes = aMethod.getParameterTypes();

						switch (parameterTypes.length)
						{
							case 1:
								if (parameterTypes[0] == PropertyChangeListener.class)
								{
									aMethod.setAccessible(true);
									pmt.setWriteMethod(aMethod);
								}
								break;

							case 2:
								if (parameterTypes[1] == PropertyChangeListener.class && parameterTypes[0] == String.class)
								{
									aMethod.setAccessible(true);
									pmt.setIndexedWriteMethod(aMethod);
								}
								break;
						}
					}
				}
			}
		}

		return pmt;
	}
}
