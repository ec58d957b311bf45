/*
 * Base for script-facing objects; toString gives e.g. "[object XmpObject]" from the runtime
 * class's simple name.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.xml.core.bom.script.ConsoleLoggable;

@ConsoleLoggable
public abstract class AbstractJavaScriptObject {

  @Override
  public String toString() {
    return "[object " + getClass().getSimpleName() + "]";
  }
}
