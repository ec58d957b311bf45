/*
 * Documents the Node.js client as a JavaScript variant that excludes no member names and shows the
 * binary type as Buffer.
 */
package com.dallator.pdfreactor.webservice.apidoc;

public class NodeJsGenerator extends JavaScriptGenerator {

  /* --- Constructors --- */

  public NodeJsGenerator(String name) {
    super(name);
  }

  /* --- Instance members --- */

  @Override
  protected String getLanguage() {
    return "Node.js";
  }

  @Override
  protected String[] excludedNames() {
    return null;
  }

  @Override
  protected String translate(String name) {
    if (name.equalsIgnoreCase(TypeName.BINARY.getLabel())) {
      return "Buffer";
    } else {
      return super.translate(name);
    }
  }

}
