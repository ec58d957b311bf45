/*
 * Base for Java objects exposed to scripts. jsConstructor is meant to run when a script constructs
 * one. It stores the current Context, takes the constructor's parent scope, keeps a wrapped handle
 * to the object itself, and looks up the JavaScriptContext tied to that scope. The class name
 * shown to scripts and returned by toString is the Java simple class name of the concrete
 * subclass.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.xml.core.bom.script.JavaScriptContext;

public abstract class AbstractScriptableObjectImpl extends ScriptableObject {

  protected JavaScriptContext jsContext;
  protected Scriptable thisScriptable;
  protected Context context;

  /**
   * Returns the passed object after filling its fields, so a subclass can create its instance and
   * return this call's result. Both the wrapper and the JavaScriptContext are obtained from the
   * constructor's parent scope.
   */
  public static Scriptable jsConstructor(Context context, Object[] args, Function ctorObj, boolean inNewExpr, AbstractScriptableObjectImpl obj) {
    obj.setContext(context);
    obj.setParentScope(ctorObj.getParentScope());
    obj.setThisScriptable((Scriptable) context.getWrapFactory().wrap(context, ctorObj.getParentScope(), obj, null));
    obj.setJsContext(JavaScriptContext.getJavaScriptContext(ctorObj.getParentScope()));
    return obj;
  }

  public AbstractScriptableObjectImpl() {
  }

  public Context getContext() {
    return context;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public Scriptable getThisScriptable() {
    return thisScriptable;
  }

  public void setThisScriptable(Scriptable thisScriptable) {
    this.thisScriptable = thisScriptable;
  }

  public JavaScriptContext getJsContext() {
    return jsContext;
  }

  public void setJsContext(JavaScriptContext jsContext) {
    this.jsContext = jsContext;
  }

  @Override
  public String getClassName() {
    return getClass().getSimpleName();
  }

  @Override
  public String toString() {
    return getClassName();
  }

  /**
   * Uses the jsFunction_ naming convention so scripts calling toString() get the same simple class
   * name.
   */
  public String jsFunction_toString() {
    return getClassName();
  }
}
