package com.dallator.xml.core.javascript.bridge;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.graalvm.polyglot.proxy.ProxyExecutable;
import com.dallator.util.CollectionUtils;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.javascript.objects.ObjectStringifier;
import com.dallator.xml.core.javascript.objects.util.JsUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.w3c.dom.DOMException;

/**
 * A {@link ProxyExecutable} that manages overloaded methods (same name but different parameter types or number)
 * and dispatches to one of them upon execution.
 */
public class OverloadDispatcher implements ProxyExecutable {
   //------------ constants -----------------------------------

   private static final Comparator<Object> ARG_COUNT_ORDER = 
         Comparator.comparingInt(o -> ((Method)o).getParameterCount())
                   .thenComparing(o -> ((Method)o).toString());
   /**
    * Sentinel returned by invokeMethod when strict argument conversion fails. It is distinct from
    * every real result, including null, so execute can tell "try the next overload" apart from a
    * null return.
    */
   private static final Object RETRY_MARKER = new Object();
   
   
   //------------ members -------------------------------------

   /** The methods to dispatch to. */
   private final List<Method> overloads;
   /** The receiver instance to call the methods on. */
   private final Object receiver;
   /** The object converter. */
   private final ObjectBridge converter;
   /** The map function/return value mapper to apply to the result before returning it. */
   private final BiFunction<Object, Value[], Object> resultMapper;
   /** The missing "this" argument when calling a prototype method (provided as args[0] by the JS engine). */
   private final Object[] leadingArgs;
   
   /** Whether null or empty results are replaced by the converter's default value. */
   private final boolean emptyAsUndefined;
   /** IDL enforcement active? */
   private final boolean idlEnforced;
   /**
    * Argument counts allowed by the first overload's IdlParams. It is null when no count check
    * applies.
    */
   private final Set<Integer> validCounts;
   /**
    * This is the last entry of the annotation's array, so the array is read as ascending. Counts
    * at or above it are never rejected.
    */
   private final int maxValidCount;
   
   
   //------------ process -------------------------------------
   
   /**
    * Ctor.
    * @param overloads The method to dispatch to.
    * @param receiver The receiver instance to call the methods on.
    * @param converter The JS engine's object converter.
    * @param resultMapper Surrogate object factory to apply to the result before returning it from the JS engine.
    * @param firstArg When calling statically on a prototype, the missing this argument.
    */
   public OverloadDispatcher(Collection<Method> overloads, 
                          Object receiver,
                          ObjectBridge converter, 
                          boolean emptyAsUndefined,
                          BiFunction<Object, Value[], Object> resultMapper, 
                          Object[] firstArg) {
      // Sorted by parameter count, then by signature text, so the order does not depend on the
      // incoming collection's order.
      this.overloads = CollectionUtils.sortedCopy(overloads, ARG_COUNT_ORDER);
      this.receiver = receiver;
      this.converter = converter;
      this.emptyAsUndefined = emptyAsUndefined;
      this.resultMapper = resultMapper;
      this.leadingArgs = firstArg != null ? firstArg : new Object[0];

      // determine some settings from the @IdlParams annotation
      Method first = CollectionUtils.firstOrNull(overloads);
      // Settings come from the first element of the collection as passed, not from the sorted
      // list. The collection must not be empty.
      idlEnforced = JsUtil.isProtoInterface(first.getDeclaringClass());
      Set<Integer> validCounts = null;
      int maxValidCount = -1;
      if (idlEnforced) {
         IdlParams idlParams = first.getAnnotation(IdlParams.class);
         if (idlParams != null && !idlParams.nonIdl()) {            
            int[] validCountsArr = idlParams.validCounts();
            if (validCountsArr != null && validCountsArr.length > 0) {
               validCounts = new HashSet<>();
               for (int i: validCountsArr) {
                  validCounts.add(i);
               }
               maxValidCount = validCountsArr[validCountsArr.length-1];
            }
         }
      }
      this.validCounts = validCounts;
      this.maxValidCount = maxValidCount;
   }

   @Override
   public Object execute(Value... args) {
      try {
         Value wrapperThis = args.length > 0 ? args[0] : null;    // "this" is the native method wrapper
         // when calling statically on a prototype (e.g. Element.prototype.setAttribute), there is no receiver instance
         // JS-bridged arg[0] is therefore the target instance
         
         // IDL argument count and error check
         if (idlEnforced && validCounts != null) {
            // args[0] is the wrapper "this", so it is not counted. For example, 3 incoming values
            // give 2 real arguments, and 0 incoming values give 0.
            int argCount = Math.max(0, args.length - 1);
            // Only unlisted counts below the maximum are rejected. With validCounts {1,3}, counts
            // of 0 and 2 throw, while 1, 3 and 4 pass.
            if (argCount < maxValidCount && !validCounts.contains(argCount)) { 
               StringBuilder sb = new StringBuilder(128);
               sb.append("Failed to execute '").append(CollectionUtils.firstOrNull(overloads).getName());
               if (wrapperThis != null) {
                  sb.append("' on '");
                  if (wrapperThis.isProxyObject()) {
                     sb.append(new ObjectStringifier(converter).stringify(wrapperThis));
                  }
                  else {
                     sb.append(JsUtil.getProtoInterfaceName(CollectionUtils.firstOrNull(overloads).getDeclaringClass()));                        
                  }
               }
               sb.append("': ");
               if (validCounts.size() == 1) {
                  sb.append(maxValidCount).append(" argument").append(TextUtils.pluralS(maxValidCount));
                  sb.append(" required, but only ").append(argCount).append(" present.");
               }
               else {
                  sb.append(argCount).append(" argument").append(TextUtils.pluralS(argCount)).append(" present, ");
                  sb.append("but ").append(TextUtils.join(", ", validCounts)).append(" or more expected.");
               }
               throw new DOMException(DOMException.TYPE_MISMATCH_ERR, sb.toString());
            }
         }
         
         // Drops the leading wrapper "this". An empty args array is passed on unchanged.
         Value[] callArgs = args.length == 0 ? args : 
                            args.length == 1 ? new Value[0] : 
                            Arrays.copyOfRange(args, 1, args.length);   // remove this marker arg from the array

         List<Method> methodOrds = overloads;
         if (methodOrds.size() > 1) { 
            // sort method overloads to try those that match on the number of arguments first, e.g. ext(DOMString) before ext(Element)
            methodOrds = new ArrayList<>(methodOrds);
            // The key is parameter count minus leading args minus JS args, scaled by -1000 when
            // the method takes fewer parameters than supplied. With 2 JS args and no leading args,
            // 2 params score 0, 3 params score 1 and 1 param scores 1000. So exact matches come
            // first, then overloads padded with missing args, and overloads that would drop args
            // come last.
            CollectionUtils.sortList(methodOrds, 
                    Comparator.comparingInt((Object o) -> 
               (((Method)o).getParameterCount()-leadingArgs.length-callArgs.length)
              * (((Method)o).getParameterCount()-leadingArgs.length < callArgs.length ? -1000 : 1))
               // then prefer overloads where the last param is not primitive
               .thenComparingInt(o -> 
                  ((Method)o).getParameterTypes()[((Method)o).getParameterCount()-1].isPrimitive() ? 1 : 0));
            for (Method candidate : methodOrds) {
               // Strict conversion. A conversion failure yields RETRY_MARKER and moves on to the
               // next candidate, while an exception from the call itself still propagates.
               Object result = invokeMethod(candidate, wrapperThis, callArgs, true);  // try to convert
               if (result != RETRY_MARKER) {
                  if (resultMapper != null) {
                     // The mapper receives the original args, including the wrapper "this".
                     result = resultMapper.apply(result, args);
                  }
                  return converter.toJs(result);
               }
            }
         }
         // no match => call the first overload with lenient conversion
         Object result = invokeMethod(methodOrds.get(0), wrapperThis, callArgs, false);   // invoke
         if (resultMapper != null) {
            result = resultMapper.apply(result, args);
         }
         return converter.toJs(result);
      }
      catch (Exception x) {
         converter.throwAsJsError(x);
      }
      // Reached only if throwAsJsError returns instead of throwing.
      return converter.toJs(null);
   }

   /**
    * Calls a method on this instance and passes the incoming JS arguments.
    * @param m The method to call.
    * @param wrapperThis The native method wrapper when calling statically on a prototype (e.g. Element.prototype.setAttribute), null otherwise
    * @param methodArgs The list of incoming parameters to pass to m.
    * @param failOnJsErrors <code>true</code> to return the retry marker if there are JS-side conversion errors.
    * @return The result of the invocation.
    * @throws Exception Errors during reflection, invocation or result conversion.
    */
   private Object invokeMethod(Method m, final Value wrapperThis, Value[] methodArgs, boolean failOnJsErrors) throws Exception {
      Object methodReceiver = receiver;
      if (!converter.isNullish(wrapperThis)) {
         // The JS "this" is used only if it converts to a real instance of the declaring class. A
         // null result, a Java dynamic proxy or an unrelated object falls back to the fixed
         // receiver.
         methodReceiver = converter.<Object>fromJs(wrapperThis, m.getDeclaringClass(), false, true);
         if (methodReceiver == null || methodReceiver instanceof Proxy || !m.getDeclaringClass().isAssignableFrom(methodReceiver.getClass())) {
            methodReceiver = receiver;
         }
      }
      // With no receiver at all, methods the window object can receive are called on the window.
      if (methodReceiver == null && m.getDeclaringClass().isAssignableFrom(converter.getWindow().getClass())) {
         methodReceiver = converter.getWindow();
      }
      
      //------------ IDL null handling
      
      if (idlEnforced && m.getParameterCount() > 0) {
         IdlParams idlParams = m.getAnnotation(IdlParams.class);
         if (idlParams != null && !idlParams.nonIdl()) {
            int[] nullables = idlParams.nullables();
            // Both the annotation and the Java signature must be variadic.
            boolean variadic = idlParams.variadic() && m.isVarArgs();
            Class<?>[] params = m.getParameterTypes();
            int totalArgCount = methodArgs.length;
            if (!variadic) {
               // Extra JS arguments beyond the declared parameters are not examined.
               totalArgCount = Math.min(totalArgCount, params.length);
            }
            Class<?> varArgType = null;
            int nullableVarArgCheck = -1;
            if (variadic) {
               nullableVarArgCheck = params.length-1;
               varArgType = params[nullableVarArgCheck].getComponentType();  // we'll need that below
            }
            // The varargs slot counts as nullable only when the last nullables entry is the
            // varargs parameter's index.
            boolean varArgNullable = variadic && nullables.length > 0 && nullables[nullables.length-1] == params.length-1;
            
            // nullables is walked in step with i, so its indexes must be ascending. Positions in
            // the varargs part all use varArgNullable.
            for (int i=0, nullableIdx=0; i < totalArgCount; i++) {
               if (!variadic || i < nullableVarArgCheck 
                             ? (nullableIdx < nullables.length && i == nullables[nullableIdx]) 
                             : varArgNullable) {
                  // when a nullable argument is given, no special treatment is needed
                  nullableIdx++;
                  continue;
               }
               // trying to pass null to a Java String argument will just insert the string "null"
               if (methodArgs[i].isNull() && ((variadic && i >= nullableVarArgCheck ? varArgType : params[i]) == String.class)) {
                  String strValue = methodArgs[i].toString();
                  // assume "null" actually means "null"
                  boolean keepAsNullable = strValue.equals("null");
                  // Any other null-valued string form is turned into text only for non-optional
                  // positions, or when nonOptionalCount is negative. Otherwise it stays a JS null
                  // for conversion.
                  if (!keepAsNullable) {
                     // if we have no proper IDL, keep the null value
                     int nonOptionalCount = idlParams.nonOptionalCount();
                     keepAsNullable = (nonOptionalCount < 0) || i < nonOptionalCount; 
                  }
                  if (keepAsNullable) {
                     methodArgs[i] = Value.asValue(strValue);
                  }
               }
            }         
         }
      }
      
      //------------ conversion
      
      Object[] convArgs;
      if (!failOnJsErrors) {
         convArgs = convertArgs(methodArgs, m, false);
      }
      else {
         try {
            convArgs = convertArgs(methodArgs, m, true);
         }
         catch (Exception x) {
            // Any conversion exception in the strict pass means this overload does not fit.
            return RETRY_MARKER;
         }
      }

      // make the call
      Object result = m.invoke(methodReceiver, convArgs);
      // Void results always become the converter's new object. With emptyAsUndefined, a null
      // result or one whose string form is empty does too.
      if (m.getReturnType().equals(Void.TYPE) || (emptyAsUndefined && (result == null || result.toString().isEmpty()))) {
         // void, null or empty result
         result = converter.newObject();
      }
      return result;
   }

   /**
    * Converts the method parameters that were passed as JS objects to Java objects.
    * @param inargs The JS objects.
    * @param destMethod The parameter types defined in the method signature.
    * @param failOnJsErrors Whether to throw on JS errors.
    * @return The converted arguments.
    */
    private Object[] convertArgs(Value[] inargs, Method destMethod, boolean failOnJsErrors) {
      Class<?>[] expectedArgClasses = destMethod.getParameterTypes();
      Object[] convArgs = new Object[expectedArgClasses.length];
      // Leading args fill the first slots, and JS args are placed after them.
      System.arraycopy(leadingArgs, 0, convArgs, 0, leadingArgs.length);   // provide the missing "this" argument for prototype method calls

      int varArgsIndex = destMethod.isVarArgs() ? convArgs.length-1 : convArgs.length;
      // convert the arguments that have their own argument (can't be more than the actual parameter list)
      for (int i=0; i < varArgsIndex-leadingArgs.length; i++) {
         // Missing JS arguments are converted from null. For example, with one leading arg,
         // f(Object, String, String) and one JS arg, slot 1 comes from inargs[0] and slot 2 from
         // null.
         convArgs[i+leadingArgs.length] = converter.fromJs(i < inargs.length ? inargs[i] : null, expectedArgClasses[i+leadingArgs.length], failOnJsErrors);
      }

      // convert the varargs part into an array if the signature is (..., Object... values) 
      if (destMethod.isVarArgs()) {
         // JS arguments beyond the fixed parameters go into the varargs array. If there are none,
         // an empty array is passed.
         int numVarargs = Math.max(0, inargs.length-(varArgsIndex-leadingArgs.length));
         // must create an object of the array component type since it will be called via reflection
         Object varargsTarget = Array.newInstance(expectedArgClasses[varArgsIndex].getComponentType(), numVarargs);
         for (int i=0; i < numVarargs; i++) {
            Array.set(varargsTarget, i, converter.fromJs(inargs[varArgsIndex-leadingArgs.length+i], expectedArgClasses[varArgsIndex].getComponentType(), failOnJsErrors));
         }
         convArgs[varArgsIndex] = varargsTarget;
      }      
      return convArgs;
   }

}
