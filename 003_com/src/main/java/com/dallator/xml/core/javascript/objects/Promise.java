/*
 * Holds a JavaScript promise together with the resolve and reject functions that settle it;
 * setSettlers must be called before resolve or reject, which pass the value through
 * ScriptContext.checkHostValue and then execute the function.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.xml.core.javascript.ScriptContext;

public class Promise {

  private Value promise;
  private Value resolver;
  private Value rejecter;

  public Value resolve(Object value) {
    return resolver.execute(ScriptContext.checkHostValue(value));
  }

  public Value reject(Object value) {
    return rejecter.execute(ScriptContext.checkHostValue(value));
  }

  public void setPromise(Value promise) {
    this.promise = promise;
  }

  public Value getPromise() {
    return promise;
  }

  public void setSettlers(Value resolver, Value rejecter) {
    this.resolver = resolver;
    this.rejecter = rejecter;
  }

}
