/*
 * Tailors the inherited API documentation generator to the PHP client over REST. Signatures show
 * parameters by name only, arrays appear as Array<T> and members as Owner::Member. Maps become
 * Array<String, String>, streams become Handle, and the parent mapping handles the rest. Packages
 * are labelled as a namespace written with backslashes.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.webservice.cli.HtmlDocBuilder;

import java.util.List;
import java.util.Map;

/**
 * API documentation generator for PHP.
 */
public class PhpDocumentation extends ApiDocumentationBuilder {
  public PhpDocumentation(String outputDir) {
    super(outputDir);
  }

  @Override
  protected HtmlDocBuilder.Protocol getProtocol() {
    return HtmlDocBuilder.Protocol.REST;
  }

  @Override
  protected String getVersion() {
    return "PHP";
  }

  @Override protected String formatParameter(String typeName, Map<String, String> parameter) {
    return parameter.get("name");
  }

  @Override
  protected String formatValue(String type) {
    return "Array<" + type + ">";
  }

  @Override
  protected void writeParameters(List<Map<String, String>> parameters, List<Map<String, String>> callbacks, String operation) {
    openDl();
    for (Map<String, String> parameter : parameters) {
      // Callbacks are ignored, and every parameter needs a type value because toString is called
      // on it.
      appendDt(parameter.get("name") + "&nbsp;&rarr;&nbsp;" + renderType(parameter.get("type").toString()));
      appendDd(parameter.get("text"));
    }

    closeDl();
  }

  @Override
  protected String formatMember(String owner, String member) {
    return owner + "::" + member;
  }

  @Override
  protected String mapType(String type) {
    if (ParameterType.MAP.name().equalsIgnoreCase(type)) {
      return "Array<String, String>";
    }
    else if (ParameterType.STREAM.name().equalsIgnoreCase(type)) {
      return "Handle";
    }

    return super.mapType(type);
  }

  @Override
  protected String getPackageLabel(String packageName) {
    // The package name is ignored, so every entry reports the same backslash-separated root
    // namespace.
    return "com\\dallator\\pdfreactor\\webservice\\client";
  }

  @Override
  protected String getPackageWord() {
    return "namespace";
  }
}
