package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.xml.core.bom.WindowImpl;

/**
 * Provides the needed window context for a method in the Window object.
 */
public class JsStaticFunctionWrapper extends BaseFunction {

  private static final long serialVersionUID = -8966448398042247633L;

  private final JsStaticFunction jsFunction;

  public JsStaticFunctionWrapper(JsStaticFunction function) {
    this.jsFunction = function;
  }

  /**
   * Override of BaseFunction method. Called from the RhinoJS engine.
   */
  @Override
  public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
    // The window comes from the context bound to the calling scope, not from thisObj, which is not
    // passed to the lambda.
    JavaScriptContext context = JavaScriptContext.getJavaScriptContext(scope);
    // The lambda's return value goes back to the script unchanged.
    return jsFunction.apply(context.getWindow(), args);
  }

  /**
   * Functional interface with a window reference apart from the normal Rhino parameters,
   * suitable for defining lambdas.
   */
  @FunctionalInterface
  public interface JsStaticFunction {
    public Object apply(WindowImpl window, Object[] args);
  }

}
