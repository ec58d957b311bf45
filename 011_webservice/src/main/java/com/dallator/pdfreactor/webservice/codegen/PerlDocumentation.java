/*
 * Tailors the inherited API documentation generator to the Perl client over REST. Signatures show
 * parameters by name only, arrays appear as Array(T) and members as Owner->Member. Maps,
 * exceptions and streams become Hash, Error and Handle, and the parent mapping handles the rest.
 * writeParameters lists each parameter with its rendered type and description and ignores
 * callbacks.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder;

import java.util.List;
import java.util.Map;

/**
 * API documentation generator for Perl.
 */
public class PerlDocumentation extends ApiDocumentationBuilder {
  public PerlDocumentation(String outputDir) {
    super(outputDir);
  }

  @Override
  protected HtmlDocBuilder.Protocol getProtocol() {
    return HtmlDocBuilder.Protocol.REST;
  }

  @Override
  protected String getVersion() {
    return "Perl";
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
      // Every parameter needs a type value because toString is called on it; each term reads name,
      // arrow, rendered type.
      appendDt(parameter.get("name") + "&nbsp;&rarr;&nbsp;" + renderType(parameter.get("type").toString()));
      appendDd(parameter.get("text"));
    }

    closeDl();
  }

  @Override
  protected String formatMember(String owner, String member) {
    return owner + "->" + member;
  }

  @Override
  protected String mapType(String type) {
    if (ParameterType.MAP.name().equalsIgnoreCase(type)) {
      return "Hash";
    }
    else if (type.equalsIgnoreCase(ParameterType.EXCEPTION.name())) {
      return "Error";
    }
    else if (ParameterType.STREAM.name().equalsIgnoreCase(type)) {
      return "Handle";
    }

    return super.mapType(type);
  }
}
