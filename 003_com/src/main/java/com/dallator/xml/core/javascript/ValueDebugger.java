/*
 * Debugging aid that prints to standard output. It prints the descriptions of a context's engine
 * options and the options of the first language and first instrument in the engine's maps. When
 * the compile-time flag allows, it also prints a value together with the result of each of its
 * parameterless accessors.
 */
package com.dallator.xml.core.javascript;

import com.dallator.graalvm.polyglot.Context;
import com.dallator.graalvm.polyglot.Value;
import com.dallator.util.TextUtils;

import java.lang.reflect.Method;

/**
 * Writes polyglot engine options and value details to the console (value dumps only while
 * DEBUG_ENABLED is set, so they stay out of output written to stdout). The sink methods keep nothing.
 */
public class ValueDebugger {

  private static final boolean DEBUG_ENABLED = false;

  private static ScriptContext sink;
  
  private ValueDebugger() {
  }

  /**
   * Prints unconditionally, one line per option, as "[!!deprecation!! ]name [syntax, stability,
   * category] help". The engine needs at least one language and one instrument, since next() on an
   * empty iterator throws NoSuchElementException.
   */
  public static final void dumpEngineOptions(Context graalContext) {
    
    graalContext.getEngine().getOptions().forEach(o -> {
      System.out.println(
          (TextUtils.isEmpty(o.getDeprecationMessage()) ? "" : ("!!" + o.getDeprecationMessage() + "!! "))
          + o.getName()
          + " [" + (TextUtils.isEmpty(o.getUsageSyntax()) ? "" : (o.getUsageSyntax() + ", ")) + o.getStability() + ", " + o.getCategory() + "] "
          + o.getHelp()
          );
    });

    // Only this block lowercases stability and category.
    graalContext.getEngine().getLanguages().values().iterator().next().getOptions().forEach(o -> {
      System.out.println(
          (TextUtils.isEmpty(o.getDeprecationMessage()) ? "" : ("!!" + o.getDeprecationMessage() + "!! "))
          + o.getName()
          + " [" + (TextUtils.isEmpty(o.getUsageSyntax()) ? "" : (o.getUsageSyntax() + ", ")) + o.getStability().toString().toLowerCase() + ", " + o.getCategory().toString().toLowerCase() + "] "
          + o.getHelp()
          );
    });

    graalContext.getEngine().getInstruments().values().iterator().next().getOptions().forEach(o -> {
      System.out.println(
          (TextUtils.isEmpty(o.getDeprecationMessage()) ? "" : ("!!" + o.getDeprecationMessage() + "!! "))
          + o.getName()
          + " [" + (TextUtils.isEmpty(o.getUsageSyntax()) ? "" : (o.getUsageSyntax() + ", ")) + o.getStability() + ", " + o.getCategory() + "] "
          + o.getHelp()
          );
    });
    
  }
  
  public static final void dumpValue(Object theReturnedValue) {
    if (!DEBUG_ENABLED) {
      return;
    }

    // toString can fail on some values, so the failure is printed in its place.
    try {
      System.out.println(theReturnedValue);
    } catch (Throwable t) {
      System.out.println(t);
    }
    
    if (theReturnedValue instanceof Value) {
      // ok
    } else {
      System.out.println(theReturnedValue == null ? "NULL" : theReturnedValue.getClass());
      // Non-Value objects are wrapped with Value.asValue so the accessor dump below still applies;
      // their class is printed before and after wrapping.
      theReturnedValue = Value.asValue(theReturnedValue);
      try {
        System.out.println(theReturnedValue);
      } catch (Throwable t) {
        System.out.println(t);
      }
      System.out.println(theReturnedValue == null ? "NULL" : theReturnedValue.getClass());
    }

    if (theReturnedValue instanceof Value) {
      final Value v = (Value) theReturnedValue;
      for (Method m : v.getClass().getMethods()) {
        try {
          // Every public no-argument method not declared by Object is called; null results and
          // false Booleans are left out, so only present values and set flags show.
          if (m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class) {
            Object val = m.invoke(v);
            if (val != null) {
              if (val instanceof Boolean && !((Boolean) val).booleanValue()) {
                // skip
              } else {
                System.out.println("    " + m.getName() + ": " + val + " / " + val.getClass());
              }
            }
          }
        } catch (Exception ex) {} // accessors that fail are ignored
      }
    }
    
  }
  
  public static final void setSink(ScriptContext ctx) {
  }

  public static final ScriptContext getSink() {
    return null;
  }
  
  public static void reset() {
  }

}
