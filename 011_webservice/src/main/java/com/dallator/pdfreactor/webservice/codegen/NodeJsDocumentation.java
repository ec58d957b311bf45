/*
 * Reuses the JavaScript generator for Node.js, drops its name exclusions and maps the binary type
 * to Buffer.
 */
package com.dallator.pdfreactor.webservice.codegen;

/**
 * Documentation generator for Node.js.
 */
public class NodeJsDocumentation extends JavaScriptDocumentation {
  public NodeJsDocumentation(String outputDir) {
    super(outputDir);
  }

  @Override
  protected String getVersion() {
    return "Node.js";
  }

  @Override
  protected String[] getExcludedNames() {
    return null;
  }

  @Override protected String mapType(String type) {
    // This check matches the binary type's label, not its enum name.
    if (type.equalsIgnoreCase(ParameterType.BINARY.getLabel())) {
      return "Buffer";
    }

    return super.mapType(type);
  }
}
