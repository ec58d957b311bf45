/*
 * Tailors the inherited API documentation generator to the Python client over REST. Signatures
 * show parameters by name only, arrays appear as Array(T) and members as Owner.Member. Maps and
 * exceptions become Dict and Error, and the parent mapping handles the rest.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder;

import java.util.List;
import java.util.Map;

/**
 * API documentation generator for Python.
 */
public class PythonDocumentation extends ApiDocumentationBuilder {
  public PythonDocumentation(String outputDir) {
    super(outputDir);
  }

  @Override
  protected HtmlDocBuilder.Protocol getProtocol() {
    return HtmlDocBuilder.Protocol.REST;
  }

  @Override
  protected String getVersion() {
    return "Python";
  }

  @Override protected String formatParameter(String typeName, Map<String, String> parameter) {
    return parameter.get("name");
  }

  @Override
  protected String formatValue(String type) {
    return "Array(" + type + ")";
  }

  @Override
  protected void writeParameters(List<Map<String, String>> parameters, List<Map<String, String>> callbacks, String operation) {
    openDl();
    for (Map<String, String> parameter : parameters) {
      // Callbacks are ignored, and every parameter needs a type value because toString is called
      // on it; each term reads name, arrow, rendered type.
      appendDt(parameter.get("name") + "&nbsp;&rarr;&nbsp;" + renderType(parameter.get("type").toString()));
      appendDd(parameter.get("text"));
    }

    closeDl();
  }

  @Override
  protected String formatMember(String owner, String member) {
    return owner + "." + member;
  }

  @Override
  protected String mapType(String type) {
    if (ParameterType.MAP.name().equalsIgnoreCase(type)) {
      return "Dict";
    }
    else if (type.equalsIgnoreCase(ParameterType.EXCEPTION.name())) {
      return "Error";
    }

    return super.mapType(type);
  }
}
