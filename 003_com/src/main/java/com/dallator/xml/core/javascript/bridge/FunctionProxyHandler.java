package com.dallator.xml.core.javascript.bridge;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.javascript.ScriptContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import org.w3c.dom.events.Event;

/**
 * Invocation handler for proxies that wrap JS functions and
 * implement some SAM interface.
 *
 */
public class FunctionProxyHandler implements InvocationHandler
{
	//------------ members -------------------------------------

	/** The script function to execute on invocation. */
	private Value function;
	/** The interface method to overwrite. */
	private final Method method;
	/** The converter. */
	private final ObjectBridge bridge;
   /** The script context. */
   private final ScriptContext converter;
	

	//------------ process -------------------------------------
	
	/**
	 * Creates an interface proxy for the given arrow function.
	 * @param function The script function to call when the return
	 * 		method is invoked.
	 * @param desiredType The interface the function should proxy.
	 * @param bridge The converter.
    * @param converter The script context.
	 * @return The proxy instance or null.
	 */
	public static Object createFunctionProxy(Value function, Class<?> desiredType, ObjectBridge bridge, ScriptContext converter)
	{
		// A function can only be used to implement a SAM interface
		if (!function.canExecute())
			return null;
		// For an interface this lists only its public abstract and default methods, so a plain
		// single-method interface ends up in the first branch.
		Method[] methods = desiredType.getMethods();
		if (CollectionUtils.isNullOrEmpty(methods))
			return null;
		
		// Find the overwritten method. It can either be the one single
		// method of a regular interface, or one of the multiple methods
		// in an abstract class.
		Method theMethod = null;
		// A lone method must be abstract. A type whose only method is already implemented cannot
		// be backed by a function.
		if (methods.length == 1)
		{
			theMethod = desiredType.getMethods()[0];
			if (!Modifier.isAbstract(theMethod.getModifiers()))
				return null;
		}
		else if (Modifier.isAbstract(desiredType.getModifiers()))
		{			
			// Default methods overwriting abstract ones are allowed
			// if and only if there is only one that is not implemented.
			for (Method m : methods)
				if (!Modifier.isAbstract(m.getModifiers()))
					continue;
				else
					if (theMethod != null)
						return null;		// abstract method multiple times => unsupported
					else
						theMethod = m;
			// Interfaces carry the abstract modifier, so a multi-method interface is accepted when
			// exactly one of its methods is abstract.
			if (theMethod == null)
				return null;
		}
		
		// create the proxy
		return Proxy.newProxyInstance(desiredType.getClassLoader(), new Class[]
				{
				desiredType
				}, new FunctionProxyHandler(function, theMethod, bridge, converter));
	}
	
	private FunctionProxyHandler(Value function, Method method, ObjectBridge bridge, ScriptContext converter)
	{
		this.function = function;
		this.method = method;
		this.bridge = bridge;
      this.converter = converter;
	}
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
    // Once the script context is closed, every call returns null without running script.
    if (converter.isClosed()) {
       return null;
    }
		if (method.equals(this.method))
		{
			// pass the event's current target as "this" to the function
			Value self = this.function;
			if (args == null)
				args = new Object[0];
			// "this" is rebound only when the first argument is an Event with a current target.
			// Otherwise the function keeps its own binding.
			if (args.length > 0 && args[0] instanceof Event) {
			    Object currentTarget = bridge.toJs(((Event)args[0]).getCurrentTarget());
			    if (currentTarget != null) {
	              self = converter.bindFunction((Object)function, currentTarget, (Object)null);
			    }
			}

			for (int i = 0; i < args.length; i++)
			{
			   // Arguments are converted in place in the array the proxy received.
			   args[i] = bridge.toJs(args[i]);
			}
			
			Value result = self.execute(args);
			// Void interface methods discard the script result. Otherwise the result is converted
			// to the interface method's return type.
			if (this.method.getReturnType() == void.class)
				return null;
			else
				return bridge.fromJs(result, this.method.getReturnType(), false);
		}
		else if (method.getName().equals("toString") && method.getParameterCount() == 0)
			return  "function " + this.method.getName() + "() { [native code] }";
		else if (method.getName().equals("equals") && args[0] != null && Proxy.isProxyClass(args[0].getClass())
				&& Proxy.getInvocationHandler(args[0]) instanceof FunctionProxyHandler)
			// proxies of one script function are equal, so that a listener removed is found again
			return function.equals(((FunctionProxyHandler) Proxy.getInvocationHandler(args[0])).function);
		else if (method.getDeclaringClass() == Object.class)
			return method.invoke(function, args);
		else
			return null;
	}

	/**
	 * Binds the given function, unwrapping it first if it is a function proxy.
	 * @param function The function, possibly a function proxy.
	 * @param self The "this" value to bind.
	 * @param arg The additional bind argument.
	 * @param converter The script context.
	 * @return The bound function.
	 */
	public static Value bindUnwrapped(Object function, Object self, Object arg, ScriptContext converter) {
	   // Unwraps our own proxies so binding applies to the original JS function. Any other object
	   // is bound as given.
	   if (Proxy.isProxyClass(function.getClass())) {
	      InvocationHandler handler = Proxy.getInvocationHandler(function);
	      if (handler instanceof FunctionProxyHandler) {
	         function = ((FunctionProxyHandler)handler).function;
	      }
	   }
	   return converter.bindFunction(function, self, arg);
	}
}
